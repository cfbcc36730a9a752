/*
 * Shows one floating system window over other apps, driven by calls on the system.windows channel.
 * onAttachedToEngine sets the context, channel and window manager that every method uses; the
 * activity for permission prompts, toggling and bringing the task forward comes from the activity
 * callbacks. Calls reach the live text box or icon view first and fall back to the plugin's own
 * dispatch only when neither claims them. showOverlay builds one such view and adds it;
 * closeOverlay removes it and clears all three view references.
 */
package overlay

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class OverlayPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  private lateinit var activity: Activity
  private var view: View? = null
  private lateinit var windowManager: WindowManager

  private var textBoxView: TextBoxView? = null
  private var iconView: IconView? = null

  /**
   * Callbacks handed to the overlay views: the close ones remove the window through closeOverlay
   * and the front ones move the app's task forward, both on the plugin passed in.
   */
  private fun closeTextBoxOverlay(plugin: OverlayPlugin) {
    plugin.closeOverlay()
  }

  private fun frontTextBoxOverlay(plugin: OverlayPlugin) {
    plugin.bringAppToFront()
  }

  private fun closeIconOverlay(plugin: OverlayPlugin) {
    plugin.closeOverlay()
  }

  private fun frontIconOverlay(plugin: OverlayPlugin) {
    plugin.bringAppToFront()
  }

  override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "system.windows")
    channel.setMethodCallHandler(this)
    windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
  }

  /**
   * Removes any overlay still on screen so the window does not outlive the engine.
   */
  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    closeOverlay()
  }

  /**
   * View handlers run first, so updateTextBoxText and the recording methods are answered by a view
   * only while its overlay exists; once it is closed they reach the else branch and get null.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (textBoxView?.handleCall(call, result) == true) {
      return
    }

    if (iconView?.handleCall(call, result) == true) {
      return
    }

    when {
      // 显示悬浮窗
      call.method == "show" -> result.success(showOverlay(call.arguments as Map<*, *>))

      // 关闭悬浮窗
      call.method == "dispose" -> {
        closeOverlay()
        result.success (true)
      }

      // 弹出/消失 悬浮窗
      call.method == "toggle" -> {
        // true brings the app's task forward; false launches the home screen, sending the app to
        // the background while the overlay window stays.
        val flag = call.arguments as Boolean
        if (flag) bringAppToFront() else {
          val sendIntent = Intent(Intent.ACTION_MAIN)
          sendIntent.addCategory(Intent.CATEGORY_HOME)
          activity.startActivity(sendIntent)
        }
        result.success(null)
      }

      // 检测权限
      call.method == "isSupported" -> result.success(checkOverlayPermission())

      // 检测状态
      call.method == "isActive" -> result.success(view != null)

      // 其他 null
      else -> result.success (null)
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    onReattachedToActivityForConfigChanges(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
  }

  @SuppressLint("PrivateApi")
  private fun checkOverlayPermission(): Boolean {
    // Settings.canDrawOverlays is looked up by reflection; if lookup or invocation fails, the
    // error is logged and permission is assumed, so showOverlay goes on to add the window.
    try {
      val method = Settings::class.java.getDeclaredMethod("canDrawOverlays", Context::class.java)
      return method.invoke(null, context) as Boolean
    } catch (e: Exception) {
      Log.e("checkPermission", Log.getStackTraceString(e))
    }
    return true
  }

  private fun closeOverlay() {
    // parent is set by addView, at once, so a window is removed even before it is drawn. A view
    // that was never added is left alone and the fields stay set.
    if (isNull(view?.parent)) return
    if (isNull(windowManager)) return

    windowManager.removeView(view)

    textBoxView?.clearTextViews()
    view = null
    textBoxView = null
    iconView = null
  }

  @SuppressLint("ClickableViewAccessibility")
  fun showOverlay(data: Map<*, *>): Boolean {
    if (view != null) closeOverlay()

    // 检测权限状态
    if (!checkOverlayPermission()) {
      Toast.makeText(context, "请开启悬浮窗权限", Toast.LENGTH_SHORT).show()
      // 启动 Acitity 让用户授权
      val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
      intent.data = Uri.parse("package:${context.packageName}")
      activity.startActivity(intent)
      return false
    }

    val windowManagerLayoutParams = WindowManager.LayoutParams()

    // From Android O apps must use TYPE_APPLICATION_OVERLAY; TYPE_SYSTEM_ALERT is used only below
    // that.
    windowManagerLayoutParams.type = if(SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }
    windowManagerLayoutParams.format = PixelFormat.RGBA_8888;
    // NOT_FOCUSABLE keeps key input with the app below, and NOT_TOUCH_MODAL lets touches outside
    // the window reach the windows behind it.
    windowManagerLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    // width, height, left and top arrive as dp Doubles; the fraction is dropped before conversion,
    // so 10.9 becomes 10 dp, and a missing or non-Double entry makes the cast throw.
    windowManagerLayoutParams.width = dpToPx((data["width"] as Double).toInt())
    windowManagerLayoutParams.height = dpToPx((data["height"] as Double).toInt())
    windowManagerLayoutParams.gravity = Gravity.TOP or Gravity.LEFT
    windowManagerLayoutParams.x = dpToPx((data["left"] as Double).toInt())
    windowManagerLayoutParams.y = dpToPx((data["top"] as Double).toInt())

    // type 0 builds a text box and type 1 an icon; any other value leaves view null, and the
    // method returns false without adding a window.
    val type = data["type"] as Int
    when(type){
      0->{
        // 绑定事件
        textBoxView = TextBoxView(context, data, {closeTextBoxOverlay(this)}, {frontTextBoxOverlay(this)})
        view = textBoxView!!.view
      }
      1->{
        windowManagerLayoutParams.width = dpToPx((data["width"] as Double).toInt())
        windowManagerLayoutParams.x = dpToPx((data["left"] as Double).toInt())
 
        // 绑定事件
        iconView = IconView(context, data, {closeIconOverlay(this)}, {frontIconOverlay(this)})
        view = iconView!!.view
      }
    }

    if (view == null) {
      return false
    }

    view!!.setOnTouchListener(OverlayTouchListener(windowManagerLayoutParams,windowManager))

    windowManager.addView(view, windowManagerLayoutParams)
    return true
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 10 dp gives 15.5 and
   * becomes 15, while 3 dp gives 5.0 and becomes 5.
   */
  fun dpToPx(dp: Int): Int {
    val density = context.resources.displayMetrics.density
    return (dp * density + 0.5f).toInt()
  }

  fun bringAppToFront() {
    // MOVE_TASK_WITH_HOME also brings the home activity along, so going back from the task returns
    // to the home screen.
    val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
    activityManager.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_WITH_HOME)
  }

  fun isNull(obj: Any?): Boolean {
    return obj == null
  }
}
