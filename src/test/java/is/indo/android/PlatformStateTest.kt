/*
 * Checks that an outgoing call made before the app starts is held rather than lost, and reaches
 * the Dart end once start-up completes the platform state.
 */
package `is`.indo.android

import app.channel2.MethodChannelManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// PlatformState lives as long as its class loader: the instrumented package gives this class a
// sandbox of its own, so nothing has completed the state before the app starts here.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.channel2"])
class PlatformStateTest {

    @Test
    fun outgoingCallReachesTheDartEndOnlyOnceTheAppHasStarted() {
        val reply = Reply()
        // Sent before any engine exists; idling the main looper still leaves it unanswered.
        MethodChannelManager.sendOnChannel("indo.is/shakeandreport", "shakeDetected", mapOf(), reply)
        idleMain()
        assertFalse(reply.answered)
        // No idleMain follows startApp, so the held call must be answered during start-up itself.
        startApp()
        // The Dart end has no handler for it, and says so.
        assertTrue(reply.notImplemented)
    }
}
