// Stand-in for Flutter's engine, which no registry serves: only the members this plug-in calls.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    /** The path under which the app's assets hold the Flutter asset [asset]. */
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
