/*
 * Starts the app, then sends one call per channel from the Dart end and prints a line for each in
 * the form channel, method, arrow, answer. It asserts nothing, so every answer, error or not, is
 * simply printed.
 */
package `is`.indo.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (README): Robolectric is Android's host here. It starts MainActivity, then the
 * Dart end of the Flutter stand-in sends a call on each channel and prints the replies.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = startApp().get()
        // Each triple is a channel, a method and its arguments, sent in this order.
        listOf(
            Triple("android.indo.is/authentication", "hasSupportedBiometrics", null),
            Triple("indo.is/wallet", "cardProvisioningState", mapOf("primaryAccountSuffix" to "1234")),
            Triple("indo.is/device_configuration", "getEnabledInputMethods", null),
            Triple("indo.is/notifications", "haveNotificationsBeenGranted", null),
            Triple("indo.is/print_pdf", "htmlToPdf", mapOf("html" to "<h1>Halló</h1>", "baseUri" to "")),
            Triple("indo.is/shakeandreport", "onReport", mapOf("emailAddress" to "villa@indo.is")),
            Triple("indo.is/wallet", "noSuchMethod", null),
        ).forEach { (channel, method, arguments) ->
            val reply = app.call(channel, method, arguments)
            // An error code takes precedence over notImplemented, which takes precedence over the
            // value. An unanswered reply prints as null, the same as a null success.
            val answer = reply.errorCode?.let { "error $it" } ?: if (reply.notImplemented) "notImplemented" else reply.value
            println("$channel $method -> $answer")
        }
    }
}
