/*
 * Hooks the status plugin into the Flutter engine when the engine is configured.
 */
package plugin.status

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's activity: it joins StatusPlugin to its engine and registers the plugin's event
 * channel, so Dart reaches the plugin on "Status" and hears its events.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The engine's own Dart executor serves as the plugin's messenger; the plugin is added to
        // the engine before its event channel is registered.
        val plugin = StatusPlugin(this, flutterEngine, flutterEngine.dartExecutor)
        flutterEngine.plugins.add(plugin)
        plugin.registerEventChannel(flutterEngine.dartExecutor)
    }
}
