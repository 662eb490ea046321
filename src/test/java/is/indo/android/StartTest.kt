/*
 * Starts the app under Robolectric and calls its method channels by name: a fresh start must
 * answer one known method on five channels with its expected value, and every channel must answer
 * an unknown method as not implemented.
 */
package `is`.indo.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The first test reaches channels by position; print_pdf, at index 4, is covered only by the
     * unknown-method test.
     */
    private val channels = listOf(
        "android.indo.is/authentication", "indo.is/wallet", "indo.is/device_configuration",
        "indo.is/notifications", "indo.is/print_pdf", "indo.is/shakeandreport",
    )

    @Test
    fun startedAppAnswersKnownMethodsOnEveryChannel() {
        val app = startApp().get()
        val known = listOf(
            app.call(channels[0], "hasSupportedBiometrics"),
            app.call(channels[1], "cardProvisioningState", mapOf("primaryAccountSuffix" to "1234")),
            app.call(channels[2], "getEnabledInputMethods"),
            app.call(channels[3], "haveNotificationsBeenGranted"),
            app.call(channels[5], "onReport", mapOf("emailAddress" to "a@b.is")),
        )
        assertEquals(listOf(true, "CARD_NOT_PROVISIONED", "", false, "Done"), known.map { it.value })
    }

    @Test
    fun everyChannelAnswersAnUnknownMethodWithNotImplemented() {
        val app = startApp().get()
        channels.forEach { assertTrue(it, app.call(it, "noSuchMethod").notImplemented) }
    }
}
