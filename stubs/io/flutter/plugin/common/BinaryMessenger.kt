// Stand-in for Flutter's engine, which no registry serves: only the members this plug-in calls.
package io.flutter.plugin.common

/**
 * Keeps each channel's handler under the channel's name. [send] plays the Dart side: it hands a
 * call to the handler registered on that channel, and throws when there is none.
 */
class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers.getValue(channel).onMethodCall(call, result)
    }
}
