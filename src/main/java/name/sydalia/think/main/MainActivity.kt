package name.sydalia.think.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import name.sydalia.think.R
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.entity.XBlock
import name.sydalia.think.main.input.QuickInputActivity

/**
 * The launcher screen.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    companion object {
        /** Opens the main screen; a text to write on comes as the extra "string". */
        fun createIntent(context: Context) = Intent(context, MainActivity::class.java)

        /** The home screen, from outside the app (a widget). */
        fun openHome(context: Context): Intent = createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** The quick note input, from a widget. */
        fun openQuickWidgetInput(context: Context): Intent =
            Intent(context, QuickInputActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** The page of [block], from a review widget. */
        fun openRandomBrowse(context: Context, block: XBlock): Intent =
            NoteDetailActivity.intentById(context, block.blockId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
