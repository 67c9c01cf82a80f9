package name.sydalia.think.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import name.sydalia.think.R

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
    }
}
