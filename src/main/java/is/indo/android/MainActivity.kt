/*
 * Hosts the Flutter engine and, once the engine is configured, connects the platform side of every
 * method channel to it. The shake handler is also kept as a field so that its sensor listening
 * follows resume and pause. Notification-permission requests keep their MethodChannel.Result here
 * until the system calls back with the user's choice.
 */
package `is`.indo.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import app.channel2.BiometricAuthHandler
import app.channel2.GoogleWalletHandler
import app.channel2.InputMethodChannelHandler
import app.channel2.MethodChannelManager
import app.channel2.NotificationPermissionHandler
import app.channel2.PlatformState
import app.channel2.PrintHandler
import app.channel2.ShakeReportHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Registers the channel handlers on the engine's messenger, then lets outgoing calls through.
 */
class MainActivity : FlutterFragmentActivity() {
    /**
     * Assigned in configureFlutterEngine and read by onResume and onPause; reading a lateinit
     * property before it is assigned throws.
     */
    private lateinit var shakeReportHandler: ShakeReportHandler
    /**
     * Pending answers to permission requests, keyed by request code; each one is removed when its
     * answer arrives.
     */
    private val permissionResults = mutableMapOf<Int, MethodChannel.Result>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        shakeReportHandler = ShakeReportHandler(this)
        listOf(
            BiometricAuthHandler(this),
            GoogleWalletHandler(this),
            InputMethodChannelHandler(this),
            NotificationPermissionHandler(this),
            PrintHandler(this),
            shakeReportHandler,
        ).forEach { MethodChannelManager.registerHandler(it, flutterEngine.dartExecutor.binaryMessenger) }
        // Completed only after every handler is on the messenger. PlatformStateTest shows that a
        // call sent through MethodChannelManager before this point is held until it.
        PlatformState.state.complete(Unit)
    }

    override fun onResume() {
        super.onResume()
        // Listening starts here and stops in onPause, so no shake is reported while the activity
        // is paused.
        shakeReportHandler.startListening()
    }

    override fun onPause() {
        shakeReportHandler.stopListening()
        super.onPause()
    }

    /** Asks for POST_NOTIFICATIONS; result is answered with whether it was granted. */
    fun requestNotificationPermission(requestCode: Int, result: MethodChannel.Result) {
        // Stored before the request is made, so that the answer, which comes through
        // onRequestPermissionsResult, finds it.
        permissionResults[requestCode] = result
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Removing the entry answers each stored result at most once, and a code with no entry
        // answers nothing. When grantResults is empty, as for an interrupted request, firstOrNull
        // gives null and the answer is false.
        permissionResults.remove(requestCode)
            ?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}
