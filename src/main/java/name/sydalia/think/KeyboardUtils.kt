/*
 * Gathers app-wide helpers for colours, clipboard, links, files, images, the keyboard and
 * restarting under one object. Five typealiases also name it, so all of them reach the same
 * functions. Most helpers delegate: sharing to FileOpener, the picker intent to FilePicker, the
 * backup folder to StorageManager. ClipboardHelper and the showKeyboard extension sit outside it
 * and read system services themselves.
 */
package name.sydalia.think

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Process
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

object KeyboardUtils {
    /** [color] at [alphaPercent] (0..100) opacity. */
    fun applyAlpha(alphaPercent: Int, color: Int): Int = ColorUtils.setAlphaComponent(color, alphaPercent * 255 / 100)

    val blender = Blender

    object Blender {
        /**
         * Same as applyAlpha, where integer division maps percent to alpha: 50 gives 50 * 255 /
         * 100 = 127, and 100 gives 255.
         */
        fun withAlpha(alphaPercent: Int, color: Int): Int = applyAlpha(alphaPercent, color)
    }

    fun copy(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has no label and replaces whatever was on the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    fun copyToClipboard(context: Context, text: String) = copy(context, text)

    /** A path as a user reads it: a document's address decoded. */
    fun formatPath(path: String): String = Uri.decode(path)

    /** Gives the app's JSON writer. */
    object JsonAdapter {
        // Each call makes a new JsonHelper, and so a new Gson.
        fun json() = JsonHelper()
    }

    val jsonAdapter = JsonAdapter

    /** Sends the file at [path] to another app. */
    fun shareFile(context: Context, path: String) = FileOpener.sendFile(context, path)

    /** The last part of a file path or of a document's address. */
    fun fileName(path: String): String = Uri.decode(path).substringAfterLast('/')

    /** Keeps [path] as the folder of the local backups. */
    fun saveLocalPath(context: Context, path: String?) = StorageManager.getInstance().setBackupDir(path)

    /**
     * A null text copies an empty string; a null context copies nothing and returns null.
     */
    fun copyText(context: Context?, text: String?) = context?.let { copy(it, text.orEmpty()) }

    /** The system's picker of a file of any type. */
    fun getOpenFileIntent(): Intent = FilePicker.openFileIntent()

    /** Opens the address in the browser. */
    fun href(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun openUrl(context: Context?, url: String) = context?.let { href(it, url) }

    /** The same, for the screens that say whether the page may open inside the app: the browser opens it. */
    fun openUrl(context: Context?, url: String, inApp: Boolean) = openUrl(context, url)

    /** Whether [url] is a web address with a host: http:// or https://. */
    fun isValidUrl(url: String): Boolean =
        (url.startsWith("http://") || url.startsWith("https://")) && !Uri.parse(url.trim()).host.isNullOrEmpty()
    /**
     * True only when the active network is connected, through the deprecated activeNetworkInfo; it
     * does not test reaching the internet.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Shows the image file in the view, cut to a circle when [round]. */
    fun loadImage(path: String, view: ImageView, round: Boolean) {
        // decodeFile gives null for a missing or unreadable image, and the view is then left as it
        // was.
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        if (round) {
            view.setImageDrawable(RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply { isCircular = true })
        } else {
            view.setImageBitmap(bitmap)
        }
    }

    /** Starts [activity]'s screen anew after a change such as the sync [mode], closing the old one. */
    fun restart(activity: Activity, mode: String) {
        Logger.info("restart with sync mode $mode")
        // NEW_TASK with CLEAR_TASK ends the task's screens before the fresh one starts; the mode
        // is only logged.
        activity.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Closes every screen of the app and ends its process. */
    fun exitApp(activity: Activity) {
        activity.finishAffinity()
        // The process is killed right after finishAffinity, without waiting for the screens to
        // finish.
        Process.killProcess(Process.myPid())
    }

    fun setStatusBarColor(activity: Activity, color: Int) = StatusBarUtils.setColor(activity, color)

    fun showKeyboard(view: EditText) = view.showKeyboard()

    fun hideKeyboard(view: EditText) = BaseUtils.hideKeyboard(view)
}

typealias Browser = KeyboardUtils
typealias SystemUtils = KeyboardUtils
typealias ExportHelper = KeyboardUtils
typealias IntentUtils = KeyboardUtils
typealias AppUtils = KeyboardUtils

/** Focuses the field and opens the soft keyboard for it. */
fun EditText.showKeyboard() {
    requestFocus()
    // SHOW_IMPLICIT only asks for the keyboard; the system may decline.
    context.getSystemService(InputMethodManager::class.java).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

object ClipboardHelper {
    /** The text on the clipboard, if any. */
    fun getText(): CharSequence? {
        val clipboard = App.instance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first item is read; coerceToText turns a URI or intent item into text too.
        return clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(App.instance())
    }

    /**
     * Empty when the clipboard holds nothing.
     */
    fun readText(): String = getText()?.toString().orEmpty()
}
