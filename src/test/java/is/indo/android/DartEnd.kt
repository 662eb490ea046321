/*
 * Plays the Dart end of the method channels in tests. The helpers start the app, call a channel as
 * Dart would and record the answer in a Reply, and capture the calls the platform makes towards
 * Dart.
 */
package `is`.indo.android

import android.os.Looper
import host.AndroidKeyStoreProvider
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the Dart end got back for one call. Flutter's reply takes one answer and throws on another. */
class Reply : MethodChannel.Result {
    /**
     * Counts answers of every kind, so a test can check that a call was answered exactly once
     * instead of seeing only the last answer.
     */
    var answers = 0
    val answered get() = answers > 0
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answers++
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers++
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answers++
        notImplemented = true
    }
}

/** Starts the app as the host does: the keystore installed, then MainActivity created and resumed. */
fun startApp(): ActivityController<MainActivity> {
    AndroidKeyStoreProvider.install()
    // setup() takes the activity through create, start and resume, so the engine and its handlers
    // exist when it returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * Runs everything queued on the main looper, which Robolectric otherwise holds until asked.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.dartEnd get() = flutterEngine!!.dartExecutor.binaryMessenger

/** Calls [method] on [channel] from the Dart end and lets the main looper run. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    dartEnd.invokePlatform(channel, method, arguments, reply)
    // Answers queued on the main looper have arrived before return. A reply that waits on
    // something else, such as the system's permission answer, is still unanswered.
    idleMain()
    return reply
}

/** Collects the platform's calls on [channel] at the Dart end, as "method arguments". */
fun MainActivity.listen(channel: String): MutableList<String> {
    val calls = mutableListOf<String>()
    // Records, for example, "shakeDetected {}" for a call whose argument is an empty map.
    dartEnd.setDartHandler(channel) { calls += "${it.method} ${it.arguments}"; null }
    return calls
}
