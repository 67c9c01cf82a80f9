/*
 * Tests the promotions debug screen against a server_config preference that holds two promotions,
 * one expired and one dismissed. It checks the summary, the list of dismissed ids and the raw
 * JSON. It checks that the promo dialog's positive button opens PayActivity, and that clearing the
 * dismiss marks makes the dismissed promotion active again.
 */
package name.sydalia.think.activity

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import name.sydalia.think.DismissStore
import name.sydalia.think.R
import name.sydalia.think.appPrefs
import name.sydalia.think.clickDialogButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityDebugActivityTest {

    /**
     * Builds one promotion as JSON with only the id and end time varying; the start is fixed in
     * 2020, so an end in 2021 is expired and an end in 2099 is running.
     */
    private fun promo(id: String, end: String) = """{"id":"$id","type":"promo","title":"$id 活动","subtitle":"限时","actionText":"去看看",
        "actionUrl":"inbox://pay","secondaryActionText":"规则","secondaryActionUrl":"https://docs.example/r","startTime":"2020-01-01T00:00:00Z",
        "endTime":"$end","targetUsers":"all","pillText":"新","dismissible":true}"""

    @Test
    fun showsThePromosAndTheirDialogAndClearsTheDismissMarks() {
        appPrefs().edit().putString("server_config", """{"activities":[${promo("old", "2021-01-01T00:00:00Z")},${promo("spring", "2099-01-01T00:00:00Z")}]}""").apply()
        // Marks spring as dismissed, so the summary shows one expired promotion and one closed.
        DismissStore.dismiss("spring")
        val debug = Robolectric.buildActivity(ActivityDebugActivity::class.java).setup().get()
        val info = debug.findViewById<TextView>(R.id.tvActivityInfo).text
        assertTrue(info.startsWith("共 2 个活动") && "⏰ 未开始/已过期" in info && "✕ 已关闭" in info)
        assertEquals("spring", debug.findViewById<TextView>(R.id.tvDismissedIds).text)
        // The raw JSON is shown formatted, with a space after each colon.
        assertTrue("\"id\": \"old\"" in debug.findViewById<TextView>(R.id.tvRawJson).text)

        debug.findViewById<TextView>(R.id.btShowPromo).performClick()
        // The dialog shows spring, the only promotion not expired, even though it is dismissed.
        assertEquals("spring 活动", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("name.sydalia.account.pay.PayActivity", shadowOf(debug).nextStartedActivity.component!!.className)

        debug.findViewById<TextView>(R.id.btClearDismissed).performClick()
        // Clearing's result is posted to the main thread; idling lets the labels and the toast
        // update.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("无", debug.findViewById<TextView>(R.id.tvDismissedIds).text)
        // With its mark cleared, spring counts as active.
        assertTrue("✓ 活跃中" in debug.findViewById<TextView>(R.id.tvActivityInfo).text)
        assertEquals("已清除所有关闭标记", ShadowToast.getTextOfLatestToast())
    }
}
