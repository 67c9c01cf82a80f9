/*
 * Launches the activity named in the manifest's launch intent, driven through its lifecycle up to
 * the shown state. It gathers the visible texts by walking the view tree and prints them. It draws
 * the window into a bitmap and saves it as a PNG under target, relative to the working directory.
 * Native graphics mode is what makes the drawing produce real pixels.
 */
package name.sydalia.think

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would: the launcher activity of the manifest, with the manifest's App.
 * Prints the texts on screen and writes the screen to target/screen.png (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest {

    private fun texts(view: View, out: MutableList<String>) {
        // Skips views that are invisible or gone, together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun startsTheLauncherScreen() {
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        val type = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        // setup runs the activity up to resumed and visible, so the decor view has a size for the
        // bitmap.
        val activity = Robolectric.buildActivity(type, Intent(launch)).setup().get()
        val root = activity.window.decorView
        val screen = mutableListOf<String>()
        texts(root, screen)
        println("Screen ${type.name}:")
        screen.forEach { println("  $it") }

        // createBitmap needs nonzero width and height, which the layout pass in setup provides.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen image: target/screen.png")

        // Passes only if the app's name is among the visible texts.
        assertTrue(screen.contains(activity.getString(R.string.app_name)))
    }
}
