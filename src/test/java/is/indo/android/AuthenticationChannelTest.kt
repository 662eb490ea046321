/*
 * Calls the authentication channel from the Dart end and plays the user's part at the biometric
 * prompt through ShadowCryptoBiometricPrompt. Prompt-based methods are answered only after the
 * prompt ends, so callThroughPrompt makes the call, ends the prompt and only then reads the reply.
 * Storing the passcode goes through the prompt; storing the refresh token is keyed by the passcode
 * alone and shows none.
 */
package `is`.indo.android

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import host.ShadowCryptoBiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class AuthenticationChannelTest {
    private val channel = "android.indo.is/authentication"
    /**
     * JUnit builds a new test instance for each test, so every test starts an app of its own.
     */
    private val app = startApp().get()

    private fun call(method: String, arguments: Any? = null) = app.call(channel, method, arguments)

    /** Calls a prompt-based method, then ends the prompt that it shows with [end]. */
    private fun callThroughPrompt(method: String, arguments: Any? = null, end: () -> Unit): Reply {
        val reply = call(method, arguments)
        // Checks that a prompt is up before end tries to finish it.
        assertTrue("$method shows a prompt", ShadowCryptoBiometricPrompt.isShown())
        end()
        // Idled so that anything the prompt's outcome queued on the main looper has run before the
        // reply is read.
        idleMain()
        return reply
    }

    @Test
    fun biometricPromptAnswersTrueOnSuccessAndFalseOnError() {
        assertEquals(true, call("hasSupportedBiometrics").value)
        assertEquals(true, callThroughPrompt("authenticateWithBiometrics") {
            // One failed attempt does not end the call; only the later success answers, and it
            // answers true.
            ShadowCryptoBiometricPrompt.failOnce()
            idleMain()
            ShadowCryptoBiometricPrompt.succeed()
        }.value)
        assertEquals(false, callThroughPrompt("authenticateWithBiometrics") {
            // An error such as the user cancelling answers false rather than giving an error
            // reply.
            ShadowCryptoBiometricPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        }.value)

        // Once authentication is reported as unavailable, the same query answers false.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals(false, call("hasSupportedBiometrics").value)
    }

    @Test
    fun passcodeRoundTripsUnderTheBiometricKeyUntilRemoved() {
        // Nothing is stored yet: call gets an empty string without any prompt being ended.
        assertEquals("", call("decryptPasscode").value)
        val passcode = mapOf("passcode" to "2468")
        assertEquals("Done", callThroughPrompt("encryptPasscode", passcode, ShadowCryptoBiometricPrompt::succeed).value)
        assertEquals("2468", callThroughPrompt("decryptPasscode", end = ShadowCryptoBiometricPrompt::succeed).value)

        // An error at the prompt turns decryption into an error reply with this code.
        val cancelled = callThroughPrompt("decryptPasscode") { ShadowCryptoBiometricPrompt.error(10, "Cancelled") }
        assertEquals("Failed decrypting passcode", cancelled.errorCode)

        assertEquals("", call("removePasscodeFromDevice").value)
        // After removal the prompt still shows, but decrypting gives an empty string again.
        assertEquals("", callThroughPrompt("decryptPasscode", end = ShadowCryptoBiometricPrompt::succeed).value)

        val refused = callThroughPrompt("encryptPasscode", passcode) { ShadowCryptoBiometricPrompt.error(7, "Lockout") }
        assertEquals("Failed encrypting passcode", refused.errorCode)
    }

    @Test
    fun refreshTokenOpensOnlyWithItsPasscode() {
        assertEquals(false, call("isRefreshTokenOnDevice").value)
        // Stored without a prompt. The non-ASCII token checks that the text comes back unchanged.
        val encrypted = call("encryptRefreshToken", mapOf("passcode" to "1357", "refreshToken" to "token-é"))
        assertEquals("Successfully encrypted", encrypted.value)
        assertEquals(true, call("isRefreshTokenOnDevice").value)

        assertEquals("token-é", call("decryptRefreshToken", mapOf("passcode" to "1357")).value)
        // A wrong passcode gets its own code, distinct from the one given below when nothing is
        // stored.
        assertEquals("Wrong Passcode", call("decryptRefreshToken", mapOf("passcode" to "0000")).errorCode)

        assertEquals(true, call("removeRefreshTokenAndPasscodeFromDevice").value)
        assertEquals(false, call("isRefreshTokenOnDevice").value)
        // After removal, decrypting fails with a decryption code rather than Wrong Passcode.
        val nothingStored = call("decryptRefreshToken", mapOf("passcode" to "1357"))
        assertEquals("Failed decrypting refresh token", nothingStored.errorCode)
    }
}
