// Stand-in for Flutter's engine, which no registry serves: only the members this plug-in calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
