package name.sydalia.think.main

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
}
