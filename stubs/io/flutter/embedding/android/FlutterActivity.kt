// Stand-in for Flutter's FlutterActivity: a plain Activity that creates the engine stand-in and
// hands it to configureFlutterEngine; nothing is drawn.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here; Flutter's default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
