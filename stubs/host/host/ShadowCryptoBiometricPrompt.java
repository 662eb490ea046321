// Stand-in for the device's biometric prompt under Robolectric: like a phone, it hands the
// CryptoObject it was given back on success. The host's part ends the shown prompt with succeed(),
// failOnce() or error(...).
package host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // The CancellationSignal is ignored, so cancelling leaves the prompt shown with no
        // callback; the real prompt closes and reports BIOMETRIC_ERROR_CANCELED.
        ShadowCryptoBiometricPrompt.crypto = crypto;
        ShadowCryptoBiometricPrompt.executor = executor;
        ShadowCryptoBiometricPrompt.callback = callback;
    }

    public static boolean isShown() {
        return callback != null;
    }

    public static void succeed() {
        BiometricPrompt.AuthenticationCallback shown = end();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> shown.onAuthenticationSucceeded(result));
    }

    /** One attempt not recognised; the prompt stays shown. */
    public static void failOnce() {
        BiometricPrompt.AuthenticationCallback shown = callback;
        executor.execute(shown::onAuthenticationFailed);
    }

    public static void error(int errorCode, String message) {
        BiometricPrompt.AuthenticationCallback shown = end();
        executor.execute(() -> shown.onAuthenticationError(errorCode, message));
    }

    private static BiometricPrompt.AuthenticationCallback end() {
        BiometricPrompt.AuthenticationCallback shown = callback;
        callback = null;
        return shown;
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
