/*
 * Remembers the promotions the user closed for good and shows a promotion as a dialog. Dismissed
 * ids are kept as one string set in the app's preferences. The dialog's negative button adds to
 * that set, isDismissed reads it, and clearAll removes it whole.
 */
package name.sydalia.think

import android.app.Activity
import android.app.AlertDialog
import name.sydalia.account.entity.ActivityPromo
import name.sydalia.account.pay.PayActivity

/** The promotions the user closed for good. */
object DismissStore {
    private const val KEY = "promo_dismissed_ids"

    fun isDismissed(id: String) = id in getDismissedIds()

    /**
     * A missing set reads as empty, so nothing counts as dismissed before the first dismiss or
     * after clearAll.
     */
    fun getDismissedIds(): Set<String> = appPrefs().getStringSet(KEY, null).orEmpty()

    /**
     * A new set, the old ids plus this one, is written rather than changing the set that
     * getStringSet returned. An id that is already stored leaves the set as it was.
     */
    fun dismiss(id: String) = appPrefs().edit().putStringSet(KEY, getDismissedIds() + id).apply()

    fun clearAll() = appPrefs().edit().remove(KEY).apply()
}

object PromoDialogs {
    /**
     * Shows the promotion: its pill, subtitle and highlights, its action (inbox://pay opens the pay screen,
     * other addresses the browser) and its second action; a dismissible one can be closed for good.
     */
    fun show(activity: Activity, promo: ActivityPromo) {
        val text = StringBuilder()
        // The pill line appears only when pillText is non-empty. Each highlight then adds a blank
        // line and "· title：desc".
        if (!promo.pillText.isNullOrEmpty()) text.append("【").append(promo.pillText).append("】\n")
        text.append(promo.subtitle)
        promo.highlights?.forEach { text.append("\n\n· ").append(it.title).append("：").append(it.desc) }
        val builder = AlertDialog.Builder(activity).setTitle(promo.title).setMessage(text)
            .setPositiveButton(promo.actionText) { _, _ -> open(activity, promo.actionUrl) }
            .setNeutralButton(promo.secondaryActionText) { _, _ -> open(activity, promo.secondaryActionUrl) }
        // Only dismissible promotions get the button that records their id.
        if (promo.dismissible) builder.setNegativeButton("不再提示") { _, _ -> DismissStore.dismiss(promo.id) }
        builder.show()
    }

    private fun open(activity: Activity, url: String) {
        if (url == "inbox://pay") PayActivity.start(activity, 2) else KeyboardUtils.href(activity, url)
    }
}
