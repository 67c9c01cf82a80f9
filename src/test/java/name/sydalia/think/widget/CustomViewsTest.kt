/*
 * Checks the app's custom views under Robolectric. Each view is shown in a plain AppCompatActivity
 * and then driven by touch events, measure passes or animation frames. What a view drew is read
 * back through a recording Canvas. Frame-driven tests pause the Choreographer, so frames come only
 * as the main looper's clock is advanced. Touch tests wrap a view in a parent that records whether
 * the child asked it to stop intercepting. Each call to shown replaces the activity's previous
 * content with the new view.
 */
package name.sydalia.think.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import name.sydalia.base.widget.ConfettiView
import name.sydalia.base.widget.HorizontalRecyclerView
import name.sydalia.base.widget.MaxHeightRecyclerView
import name.sydalia.base.widget.MenuIconView
import name.sydalia.base.widget.RecyclerViewAtViewPager2
import name.sydalia.think.R
import name.sydalia.think.main.review.stack.StackCardLayoutManager
import name.sydalia.think.main.widget.VoiceWaveView
import name.sydalia.think.share.RoundedFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {

    /**
     * Built on first use; JUnit 4 makes a new test-class instance for each test, so each test gets
     * its own activity.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    /**
     * Sets a fixed size, 480 by 800 by default, and idles the main looper so the layout pass runs
     * before the view is used.
     */
    private fun <V : View> shown(view: V, width: Int = 480, height: Int = 800): V {
        activity.setContentView(view, ViewGroup.LayoutParams(width, height))
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /** Runs [ms] of frames, at their pace. */
    private fun idle(ms: Long) {
        // With the Choreographer paused, frame callbacks run only as the looper's clock passes
        // their times, so animations advance by the elapsed time given here.
        ShadowChoreographer.setPaused(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** [count] rows of [height] px. */
    private fun rows(count: Int, height: Int = 50) = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    /** A canvas that keeps what is drawn on it. */
    private class Recorder : Canvas() {
        var shapes = 0
        val bars = mutableListOf<RectF>()
        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { shapes++ }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { shapes++ }
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { bars += RectF(rect) }
    }

    /**
     * Makes an event with down time, event time and meta state all 0.
     */
    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    /** A parent that tells whether its child asked it not to intercept. */
    private inner class Parent(child: View) : FrameLayout(activity) {
        var disallowed = false
        init { addView(child) }
        // Does not call super and keeps only the last request, so a later false would clear an
        // earlier true.
        override fun requestDisallowInterceptTouchEvent(disallow: Boolean) { disallowed = disallow }
    }

    @Test
    fun confettiFallsOnceStarted() {
        val confetti = shown(ConfettiView(activity))
        // Before start nothing is drawn; after 200 ms of frames at least one rectangle or circle
        // is drawn.
        assertEquals(0, Recorder().also { confetti.draw(it) }.shapes)
        confetti.start()
        idle(200)
        assertTrue(Recorder().also { confetti.draw(it) }.shapes > 0)
    }

    @Test
    fun aHorizontalListKeepsSidewaysSwipesFromItsParent() {
        val list = HorizontalRecyclerView(activity, Robolectric.buildAttributeSet().build())
        val parent = shown(Parent(list))
        // The first move goes 60 px straight down. The second goes 60 px right and 5 px down from
        // the first move, which is 65 px down from the press. Only after the second move does the
        // list ask its parent not to intercept.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 100f))
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100f, 160f))
        assertFalse(parent.disallowed)
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160f, 165f))
        assertTrue(parent.disallowed)
    }

    @Test
    fun aListInAPagerLeavesSidewaysDragsToThePagerAndKeepsUpright() {
        val list = RecyclerViewAtViewPager2(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = rows(30) }
        val parent = shown(Parent(list))
        // From the press at (100, 100), a move to (200, 110) is 100 px sideways and 10 px down, so
        // the list neither intercepts nor claims the gesture. The pager stays free to take it. A
        // move to (105, 250) is 150 px down and 5 px sideways, so the list intercepts and asks the
        // parent not to.
        list.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 100f))
        assertFalse(list.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 200f, 110f)))
        assertFalse(parent.disallowed)
        assertTrue(list.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 105f, 250f)))
        assertTrue(parent.disallowed)
    }

    @Test
    fun aCappedListIsNoTallerThanItsCap() {
        val list = MaxHeightRecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = rows(30) }
        // Thirty 50 px rows would need 1500 px, and the spec offers exactly 900, yet the measured
        // height stays at the 200 px cap.
        list.maxHeightPx = 200
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        assertEquals(200, list.measuredHeight)
    }

    @Test
    fun theMenuIconShowsItsBadgeAndTurnsWhileBusy() {
        val icon = shown(MenuIconView(activity), 96, 96)
        icon.setTipBadgeVisible(true)
        assertEquals(View.VISIBLE, icon.findViewById<View>(R.id.tipBadge).visibility)
        val image = icon.findViewById<ImageView>(R.id.imageView)
        icon.startRotation()
        idle(150)
        // While rotating, the image turns and shows ic_menu_active; stopping resets the rotation
        // to exactly 0 and brings back ic_menu_default.
        assertTrue(image.rotation > 0f)
        assertEquals(R.drawable.ic_menu_active, shadowOf(image.drawable).createdFromResId)
        icon.stopRotation()
        assertEquals(0f, image.rotation)
        assertEquals(R.drawable.ic_menu_default, shadowOf(image.drawable).createdFromResId)
    }

    /**
     * Puts a two-page pager inside a DrawerDraggableContainer, as the content of a DrawerLayout
     * with a 300 px left drawer. It jumps to the page without animation, then drags 100 px right
     * from x = 50. Finally it draws 40 frames of 16 ms, about 640 ms, because DrawerLayout moves
     * its drawer in computeScroll, which runs during a draw pass.
     */
    private fun drawerOn(page: Int): DrawerLayout {
        val pager = ViewPager2(activity).apply { adapter = rows(2, ViewGroup.LayoutParams.MATCH_PARENT) }
        val container = DrawerDraggableContainer(activity).apply { addView(pager); setViewPager(pager) }
        val drawer = DrawerLayout(activity).apply {
            addView(container, DrawerLayout.LayoutParams(-1, -1))
            // -1 stands for MATCH_PARENT, so the drawer is 300 px wide and full height.
            addView(View(activity), DrawerLayout.LayoutParams(300, -1, Gravity.LEFT))
        }
        shown(drawer)
        pager.setCurrentItem(page, false)
        container.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50f, 300f))
        container.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 150f, 310f))
        // the drawer slides as the screen draws its frames
        val canvas = Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
        repeat(40) { idle(16); activity.window.decorView.draw(canvas) }
        return drawer
    }

    @Test
    fun aRightSwipeOnTheFirstPageOpensTheDrawer() {
        assertTrue(drawerOn(0).isDrawerOpen(Gravity.LEFT))
        // The same drag on page 1 leaves the drawer closed, so only the first page hands a right
        // swipe to the drawer.
        assertFalse(drawerOn(1).isDrawerOpen(Gravity.LEFT))
    }

    @Test
    fun theRoundedFrameClipsToARoundedOutline() {
        val frame = shown(RoundedFrameLayout(activity), 200, 100)
        val outline = Outline().also { frame.outlineProvider.getOutline(frame, it) }
        assertTrue(frame.clipToOutline)
        // The radius is 8 dp in pixels, for example 8.0 at density 1 or 16.0 at density 2.
        assertEquals(8 * activity.resources.displayMetrics.density, outline.radius)
    }

    @Test
    fun theVoiceWaveRisesWithTheAmplitudeWhileRecording() {
        val wave = shown(VoiceWaveView(activity), 560, 100)
        wave.setState(isRecording = true, isMuted = false, isAnimating = false)
        // Pushes 32767, the largest 16-bit value, while recording and not muted.
        wave.pushAmplitude(32767)
        val bars = Recorder().also { wave.draw(it) }.bars
        // In a 560 by 100 px view there are 28 bars. The newest, last bar is about 76 px tall
        // after the loudest sample, and the oldest stays under 20 px.
        assertEquals(28, bars.size)
        assertEquals(76f, bars.last().height(), 0.5f)
        assertTrue(bars.first().height() < 20f)
        // A push of 0 while muted still leaves the newest bar at about 76 px.
        wave.setState(isRecording = true, isMuted = true, isAnimating = false)
        wave.pushAmplitude(0)
        assertEquals(76f, Recorder().also { wave.draw(it) }.bars.last().height(), 0.5f)
    }

    @Test
    fun theStackShowsUpToThreeCardsFromTheFirst() {
        val stack = StackCardLayoutManager(activity)
        val list = shown(RecyclerView(activity).apply { layoutManager = stack; adapter = rows(5, 100) })
        // Of five cards only three are laid out. Child 0 is the bottom card, scaled to 0.9 and
        // pushed down by two offsets. Child 2 is the front card at full scale.
        assertEquals(3, list.childCount)
        val bottom = list.getChildAt(0)
        assertEquals(0.9f, bottom.scaleX, 0.001f)
        assertEquals(2 * stack.offsetPx, bottom.top)
        assertEquals(1f, list.getChildAt(2).scaleX)
        // Starting at position 3 leaves only positions 3 and 4, so after the next layout pass
        // there are two children.
        stack.firstPosition = 3
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, list.childCount)
    }
}
