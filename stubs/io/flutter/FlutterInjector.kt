// Stand-in for Flutter's engine, which no registry serves: only the members this plug-in calls.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
