/*
 * Stores quick phrases in the quick table and offers them in a popup menu under an editor tool.
 * QuickDao returns them ordered by sort, and replaceAll rewrites the whole table in one
 * transaction. show reads that order, and a pick inserts the phrase's content at the caret.
 */
package name.sydalia.think

import android.app.Activity
import android.view.View
import android.widget.PopupMenu
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XQuick
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Dao
abstract class QuickDao {
    @Query("SELECT * FROM quick ORDER BY sort")
    abstract suspend fun all(): List<XQuick>

    @Query("DELETE FROM quick")
    abstract suspend fun clear()

    @Insert
    abstract suspend fun insert(quick: XQuick): Long

    /** Stores [list] as the whole list, in its order. */
    @Transaction
    open suspend fun replaceAll(list: List<XQuick>) {
        // Clearing and reinserting inside one transaction means a failure partway leaves the old
        // list in place.
        clear()
        list.forEachIndexed { i, quick ->
            quick.sort = i
            quick.id = insert(quick)
        }
    }
}

/** The toolbar's quick phrases: a menu of them under the tool, a pick inserts its text. */
object QuickPhrases {

    fun show(activity: Activity, anchor: View, editor: KnifeText) = MainScope().launch {
        val list = App.database.quickDao().all()
        val menu = PopupMenu(activity, anchor)
        // The menu item id is the list index, which the click handler uses to find the phrase
        // again.
        list.forEachIndexed { i, quick -> menu.menu.add(0, i, i, quick.title) }
        menu.setOnMenuItemClickListener { item ->
            val text = (list[item.itemId].content ?: "")
                .replace("{{date}}", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
            // With no selection, selectionStart is -1, so coerceAtLeast inserts the text at the
            // start instead.
            editor.text?.insert(editor.selectionStart.coerceAtLeast(0), text)
            true
        }
        menu.show()
    }
}
