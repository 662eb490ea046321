// Stand-in for Flutter's embedding, the host that loads this code (not served): a FragmentActivity
// that makes its engine when created and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    /** The engine this activity runs; a host reaches the Dart end through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here; the real method registers the app's generated plugins with the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
