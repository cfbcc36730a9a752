// Stand-in for Flutter's engine, which no registry serves: only the members this plug-in calls.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
