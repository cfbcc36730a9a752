/*
 * Checks the plugin through the stub messenger, as the engine would join it. The tests assert both
 * the answers on the channel and the windows left in Robolectric's window manager. Each test
 * starts from an activity with the overlay permission granted and the plugin attached in attach,
 * and send returns whatever the handler answered. A window count of 1 means the activity alone and
 * 2 means an overlay is shown. The xhdpi density of 2 turns the sizes sent in box into pixels.
 */
package overlay

import android.app.Activity
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The plugin as the engine joins it; xhdpi gives a density of 2. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class OverlayPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val messenger = BinaryMessenger()
    private val plugin = OverlayPlugin()
    // Every window on the screen: the activity's own first, an overlay after it.
    private val windows: ShadowWindowManagerImpl = Shadow.extract(activity.getSystemService(WINDOW_SERVICE))

    /**
     * Type 0 asks for the text box, and its fractional sizes show how values are turned into
     * pixels.
     */
    private val box = mapOf("type" to 0, "width" to 100.7, "height" to 50.0, "left" to 10.2,
            "top" to 20.9, "num" to 2, "fontSize" to 12, "iconPath" to "icon.png")

    @Before
    fun attach() {
        ShadowSettings.setCanDrawOverlays(true)
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.application, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    /**
     * The marker stays when the handler never calls success, which tells a missing answer apart
     * from a null one.
     */
    private fun send(method: String, arguments: Any? = null): Any? {
        var answer: Any? = "no answer"
        messenger.send("system.windows", MethodCall(method, arguments)) { answer = it }
        return answer
    }

    @Test
    fun attachAnswersAndDetachDropsTheHandlerAndTheWindow() {
        assertEquals(true, send("isSupported"))
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, send("isSupported"))
        // An unknown method answers null rather than leaving no answer.
        assertNull(send("unknown"))
        ShadowSettings.setCanDrawOverlays(true)
        send("show", box)
        // Detaching from the engine takes the handler off the channel and removes the shown
        // overlay, leaving only the activity's window.
        plugin.onDetachedFromEngine(FlutterPluginBinding(activity.application, messenger))
        assertFalse("system.windows" in messenger.handlers)
        assertEquals(1, windows.views.size)
    }

    @Test
    fun textBoxTakesSizeRowsAndTexts() {
        assertEquals(true, send("show", box))
        val view = windows.views.last()
        val params = view.layoutParams as WindowManager.LayoutParams
        // Each value is cut to a whole number before doubling: width 100.7 gives 100 and then 200,
        // left 10.2 gives 20, and top 20.9 gives 40.
        assertEquals(listOf(200, 100, 20, 40), listOf(params.width, params.height, params.x, params.y))
        val rows = view.findViewById<LinearLayout>(R.id.text_box_group)!!
        assertEquals(2, rows.childCount)
        // A font size of 12 comes out as 24 pixels at density 2.
        assertEquals(24F, (rows.getChildAt(1) as TextView).textSize)

        assertEquals(true, send("updateTextBoxText", listOf("a", "b")))
        assertEquals("b", (rows.getChildAt(1) as TextView).text.toString())
        // A text beyond the rows is dropped.
        assertEquals(true, send("updateTextBoxText", listOf("a", "b", "c")))
    }

    @Test
    fun frontButtonKeepsTheBoxAndCloseButtonRemovesIt() {
        send("show", box)
        val view = windows.views.last()
        view.findViewById<View>(R.id.front_button)!!.performClick()
        assertEquals(true, send("isActive"))
        view.findViewById<View>(R.id.close_button)!!.performClick()
        assertEquals(false, send("isActive"))
        assertEquals(1, windows.views.size)
    }

    @Test
    fun iconAnswersOnlyItsOwnCalls() {
        // Type 1 asks for the icon window. While it is shown, the record calls answer true and the
        // text call answers null.
        assertEquals(true, send("show", box + ("type" to 1)))
        assertEquals(2, windows.views.size)
        assertEquals(true, send("updateRecordBoxTime"))
        assertEquals(true, send("updateRecordState"))
        assertNull(send("updateTextBoxText", listOf("a")))
    }

    @Test
    fun showWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without permission, show answers false, adds no window, shows a toast and opens the
        // system page for granting overlays to this package.
        assertEquals(false, send("show", box))
        assertEquals(1, windows.views.size)
        assertEquals("请开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:overlay.plugin", intent.dataString)
    }

    @Test
    fun secondShowReplacesTheFirstAndUnknownTypeAddsNone() {
        send("show", box)
        // A second show leaves the count at 2, so it takes the place of the first window.
        assertEquals(true, send("show", box + ("type" to 1)))
        assertEquals(2, windows.views.size)
        // Type 2 answers false and leaves only the activity's window, so the earlier overlay is
        // removed as well.
        assertEquals(false, send("show", box + ("type" to 2)))
        assertEquals(1, windows.views.size)
    }

    @Test
    fun disposeRemovesTheWindowBeforeItIsDrawn() {
        send("show", box)
        assertEquals(true, send("dispose"))
        assertEquals(false, send("isActive"))
        assertEquals(1, windows.views.size)
    }

    @Test
    fun toggleFalseGoesHomeAndTrueStartsNothing() {
        // Toggle answers null either way, and only false starts an activity, one with the home
        // category.
        assertNull(send("toggle", true))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(send("toggle", false))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun dragMovesTheWindowWithTheFinger() {
        send("show", box)
        val view = windows.views.last()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5F, 5F, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 35F, 15F, 0))
        val params = view.layoutParams as WindowManager.LayoutParams
        // The finger moves 30 right and 10 down from its press, so the window goes from 20, 40 to
        // 50, 50.
        assertEquals(listOf(50, 50), listOf(params.x, params.y))
    }
}
