/*
 * Inflates the icon overlay layout from a creation map and answers the recording-related channel
 * calls while that overlay exists. The map must hold a String under iconPath and an Int under
 * fontSize, or the constructor's casts throw before anything is inflated.
 */
package overlay

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class IconView @SuppressLint("InflateParams") constructor(
        context: Context,
        map: Map<*, *>,
        close: () -> Unit,
        front: () -> Unit) {

    lateinit var view: View

    init {
        val flutterLoader = FlutterInjector.instance().flutterLoader()
        val iconPath = map["iconPath"] as String
        val iconAsset: String = flutterLoader.getLookupKeyForAsset(iconPath)

        // 图标大小
        val iconSize = map["fontSize"] as Int

        view = LayoutInflater.from(context).inflate(R.layout.icon_view, null)
    }

    /**
     * Returns true only for the two recording methods, which it acknowledges with success(true);
     * false tells the plugin to handle the call itself.
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        return when (call.method) {
            "updateRecordBoxTime" -> {
                Log.d("updateTime==","更新录音时间")
                result.success(true)
                true
            }
            "updateRecordState" -> {
                Log.d("updateState==","更新录音状态")
                result.success(true)
                true
            }
            else -> {
                false
            }
        }
    }
}
