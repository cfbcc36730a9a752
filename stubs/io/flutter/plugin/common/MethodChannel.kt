// Stand-in for Flutter's engine, which no registry serves: only the members this plug-in calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /** Null takes the channel's handler away. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
