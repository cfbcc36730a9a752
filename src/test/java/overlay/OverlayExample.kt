/*
 * Drives the plugin the way the Flutter engine and a Dart app would, and prints each answer
 * instead of asserting it. It builds an activity, grants the overlay permission, and attaches the
 * plugin to the engine and then to the activity. It then sends calls on the channel and reads the
 * overlay's rows back from Robolectric's window manager.
 */
package overlay

import android.app.Activity
import android.content.Context.WINDOW_SERVICE
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Plays the Flutter engine's part: attaches the plugin and sends what a Dart app sends on
 * "system.windows". Run it with: mvn -B -ntp test -Dtest=OverlayExample
 */
@RunWith(RobolectricTestRunner::class)
class OverlayExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The user allows the overlay in Settings.
        ShadowSettings.setCanDrawOverlays(true)
        val messenger = BinaryMessenger()
        val plugin = OverlayPlugin()
        // The stub messenger throws when no handler sits on the channel, so the engine attach must
        // come before any call is sent.
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))

        // The stub messenger calls the handler directly, so an answer given at once is printed
        // before send returns.
        fun send(method: String, arguments: Any? = null) =
                messenger.send("system.windows", MethodCall(method, arguments)) {
                    println("$method -> $it")
                }

        send("isSupported")
        send("show", mapOf("type" to 0, "width" to 200.0, "height" to 120.0, "left" to 10.0,
                "top" to 40.0, "num" to 3, "fontSize" to 14))
        send("updateTextBoxText", listOf("first", "second", "third"))
        // The overlay is the window added last, after the activity's own one.
        val windowManager: ShadowWindowManagerImpl = Shadow.extract(activity.getSystemService(WINDOW_SERVICE))
        val rows = windowManager.views.last().findViewById<LinearLayout>(R.id.text_box_group)!!
        for (i in 0 until rows.childCount) println("row $i shows ${(rows.getChildAt(i) as TextView).text}")
        // isActive is asked before and after dispose, so the output shows the window going away.
        send("isActive")
        send("dispose")
        send("isActive")
    }
}
