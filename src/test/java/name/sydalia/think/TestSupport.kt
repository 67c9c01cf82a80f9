/*
 * Helpers shared by the Robolectric tests. They reach the application, drive the main looper until
 * background work lands, and build the activity another one started. They also write and read
 * database rows directly and read broadcasts and the clipboard. The preference helpers build on
 * each other: pick calls clickRow, which calls rowView, which uses waitUntil until the
 * RecyclerView has bound the row. Every helper that clicks idles the main looper afterwards, so
 * the caller sees the work the click posted before it asserts.
 */
package name.sydalia.think

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import name.sydalia.account.entity.AccountSession
import name.sydalia.think.main.MainActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The App of the manifest, as Robolectric created it for this test. */
fun app(): App = RuntimeEnvironment.getApplication() as App

/** Runs the main looper until [condition] holds, for work that finishes on other threads (Room, IO). */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is fixed once, before the first poll; each pass tries the condition before it
    // looks at the clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling first runs everything posted to the main thread, such as results handed back by
        // background work, before the condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Past the deadline, check throws IllegalStateException with this message, so the test
        // fails instead of looping forever.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // The short sleep lets other threads make progress between polls.
        Thread.sleep(10)
    }
}

/** What [block] let escape uncaught, on any thread: what would crash the app. */
fun crashIn(block: () -> Unit): Throwable? {
    var crash: Throwable? = null
    // Saved so the finally block can restore it even when block throws; an exception that block
    // throws on the calling thread propagates instead of being returned.
    val before = Thread.getDefaultUncaughtExceptionHandler()
    // Only the last uncaught exception is kept, and only while block runs; one raised after block
    // returns goes to the restored handler.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    return crash
}

/** The launcher screen, the screen a user starts from. */
fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Creates and shows the activity that [from] last started, with the intent it was started with. */
fun <T : Activity> startedActivity(from: Activity): T {
    // nextStartedActivity removes the intent from the shadow's queue, so a second call gets the
    // activity started after it, or fails here if there is none.
    val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no activity was started" }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Writes one row into a table of the real database and returns its row id. */
fun insertRow(table: String, vararg values: Pair<String, Any?>): Long {
    val row = ContentValues()
    for ((key, value) in values) {
        // Long, Int and Boolean keep their types, and SQLite stores a Boolean as 1 or 0. Any other
        // value goes in as its toString text.
        when (value) {
            null -> row.putNull(key)
            is Long -> row.put(key, value)
            is Int -> row.put(key, value)
            is Boolean -> row.put(key, value)
            else -> row.put(key, value.toString())
        }
    }
    // The row is written through Room's open helper rather than a DAO; columns not given take the
    // table's defaults.
    return app().database().openHelper.writableDatabase.insert(table, SQLiteDatabase.CONFLICT_NONE, row)
}

/** The first column of the rows a query of the real database gives. */
fun column(sql: String, vararg args: Any): List<String?> =
    app().database().openHelper.readableDatabase.query(sql, args).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

/** The names of the tags the tag-ref rows give note [blockId]. */
fun tagsOf(blockId: Long): List<String?> = column("SELECT name FROM tag JOIN tag_ref USING (tagId) WHERE blockId = ? ORDER BY name", blockId)

/** Signs a PRO member in through the account stand-in. */
fun signInPro() = ProManager.instance().signIn(AccountSession(email = "a@b.cn", status = AccountSession.Status(pro = true)))

/**
 * The intents the app has broadcast so far, copied by the list's toArray, which holds its lock: WorkManager's
 * auto-switch worker broadcasts from its own thread, and iterating the live list meanwhile throws.
 */
fun broadcastIntents(): List<Intent> = shadowOf(app()).broadcastIntents.toTypedArray().toList()

/** The actions the app has broadcast so far. */
fun broadcasts(): List<String?> = broadcastIntents().map { it.action }

/** The text the app put on the clipboard last. */
fun clipboardText(): String = app().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

/** The view of the row of a preference, scrolled into sight. */
fun PreferenceFragmentCompat.rowView(key: String): View {
    // The adapter position is looked up by key through the PreferencePositionCallback that the
    // preference adapter implements.
    val position = (listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
    listView.scrollToPosition(position)
    // Scrolling only requests a layout; the holder exists only after the looper has run it, so
    // this waits until the row is bound.
    waitUntil { listView.findViewHolderForAdapterPosition(position) != null }
    return listView.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Clicks the row of a preference as a user taps it. */
fun PreferenceFragmentCompat.clickRow(key: String) {
    rowView(key).performClick()
    // Idled so a dialog or change that the click posts is in place before the caller reads it.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks an entry of a list row: taps the row, then the entry in its dialog. */
fun PreferenceFragmentCompat.pick(key: String, index: Int) {
    clickRow(key)
    // A list preference's dialog is an AndroidX AlertDialog, so its list is reached through that
    // class; performItemClick at index runs the same handler as a tap.
    val list = (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
    list.performItemClick(list, index, index.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Clicks a button of the dialog shown last. */
fun clickDialogButton(which: Int) {
    (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).getButton(which).performClick()
    // Idled so the dialogs the button opens or dismisses settle before the next step; the cast
    // above expects a framework AlertDialog, not an AndroidX one.
    shadowOf(Looper.getMainLooper()).idle()
}
