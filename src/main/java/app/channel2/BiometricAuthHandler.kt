/*
 * Serves a Flutter method channel that protects a passcode and a refresh token with strong
 * biometrics and local encryption on Android. handleCall dispatches each call by method name. The
 * passcode path builds a cipher from the key under one keystore alias and shows a BiometricPrompt
 * with that cipher. One of the nested callbacks then finishes the crypto work and answers the
 * channel. The refresh token path builds a cipher from the passcode and a stored salt, with no
 * prompt. Both paths keep their Base64 ciphertext, IV and salt in one private SharedPreferences
 * file, with key names from string resources that writers and readers must share.
 */
package app.channel2

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import `is`.indo.android.R
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher

/**
 * Needs a FragmentActivity because BiometricPrompt attaches its dialog to it, and the main
 * executor and application context are taken from it.
 */
class BiometricAuthHandler(private val activity: FragmentActivity) : MethodHandler {
    /**
     * The Dart side must use this name for its MethodChannel so that its calls reach handleCall.
     */
    override val channelName = "android.indo.is/authentication"

    /**
     * The only AndroidKeyStore alias, shared by encryptPasscode, decryptPasscode and every key
     * deletion, so encrypting a new passcode replaces the key that protected the previous one.
     */
    private val keystoreAlias = "passcodeKeystoreAlias"
    /**
     * Reassigned from CipherProviderFactory at the start of each crypto method before any use, so
     * no provider state carries over from one call to the next.
     */
    private lateinit var cryptoManager: CipherProvider

    /**
     * Every branch must answer result exactly once. The prompt-based branches return before the
     * user acts and leave the answer to a callback, which may arrive much later on the main
     * thread.
     */
    override suspend fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "authenticateWithBiometrics" -> {
                authenticateWithBiometrics(result)
            }
            "hasSupportedBiometrics" -> {
                // Any status from canAuthenticate other than success, such as no enrolled
                // biometrics, answers false.
                result.success(canUseBiometrics(activity))
            }
            "encryptPasscode" -> {
                // A missing argument becomes an empty string, so an empty passcode is still
                // encrypted rather than rejected.
                var passcode: String? = call.argument<String>("passcode")
                if (passcode == null) {
                    passcode = ""
                }

                try {
                    encryptPasscode(passcode, result)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    result.error("Failed encrypting passcode", null, ex)
                }
            }
            "decryptPasscode" -> {
                var errorMessage = "Key has been invalidated"

                // Only exceptions thrown before the prompt appears land here; failures after
                // authentication are answered by DecryptPasscodeCallback.
                try {
                    decryptPasscode(result)
                } catch (ex: KeyPermanentlyInvalidatedException) {
                    result.error(errorMessage, null, ex)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    errorMessage = "Failed decrypting passcode"
                    result.error(errorMessage, null, ex)
                }
            }
            "encryptRefreshToken" -> {
                var passcode: String? = call.argument<String>("passcode")
                if (passcode == null) {
                    passcode = ""
                }
                var refreshToken: String? = call.argument<String>("refreshToken")
                if (refreshToken == null) {
                    refreshToken = ""
                }

                try {
                    // Missing arguments were turned into "" above, so the token can end up
                    // encrypted with an empty passcode.
                    encryptRefreshToken(refreshToken, passcode)
                    result.success("Successfully encrypted")
                } catch (ex: Exception) {
                    result.error("Failed encrypting refresh token", null, ex)
                }
            }
            "decryptRefreshToken" -> {
                var errorMessage = "Failed decrypting refresh token"
                var exception: Exception? = null

                // A BadPaddingException, which javax.crypto also uses as the parent of
                // AEADBadTagException, is reported as "Wrong Passcode"; any other failure keeps
                // the generic message.
                try {
                    var passcode: String? = call.argument<String>("passcode")

                    val decryptedToken = decryptRefreshToken(passcode?: "")
                    result.success(decryptedToken)
                    // Returning here skips the error answer below, so success and error are never
                    // both sent.
                    return
                } catch (ex: BadPaddingException) {
                    exception = ex
                    errorMessage = "Wrong Passcode"
                } catch (ex: Exception) {
                    exception = ex
                }
                result.error(errorMessage, null, exception)
            }
            "isRefreshTokenOnDevice" -> {
                result.success(isRefreshTokenOnDevice())
            }
            "removeRefreshTokenAndPasscodeFromDevice" -> {
                // Answers true whether or not the keystore deletion succeeded, because the result
                // of deleteKey is not checked.
                removeRefreshTokenAndPasscode()
                result.success(true)
            }
            "removePasscodeFromDevice" -> {
                // Only the keystore key is removed; the stored encrypted passcode and IV stay in
                // preferences but can no longer be decrypted with the deleted key.
                deleteKeystoreKey()
                result.success("")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Reads the IV and ciphertext written by EncryptPasscodeCallback and builds a decrypt cipher
     * on the keystore key with that IV, then hands it to a prompt. The plaintext passcode is
     * produced only in DecryptPasscodeCallback after the user authenticates.
     */
    private fun decryptPasscode(result: MethodChannel.Result) {
        val sharedPreferences = this.applicationContext.getSharedPreferences(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_and_passcode_file),
                Context.MODE_PRIVATE
        )

        // A missing entry falls back to "", which decodeBase64 turns into an empty array.
        val ivString: String = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_passcode_number_iv_key), ""
        ) ?: ""
        val encryptedPasscodeString = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_passcode_number_key),
                ""
        ) ?: ""

        // Both values were stored with Base64.DEFAULT, which may insert line breaks; decoding with
        // the same flag accepts them.
        val encryptedPasscode = decodeBase64(encryptedPasscodeString)
        val iv = decodeBase64(ivString)

        cryptoManager = CipherProviderFactory.create()

        var cipher: Cipher
        try {
            cipher = cryptoManager.createDecryptCipher(this.keystoreAlias, iv)
        } catch (ex: Exception) {
            // A cipher that cannot be built, for example because the key is gone or the stored IV
            // is empty, deletes the key and answers an empty string instead of an error. Callers
            // must treat "" as "no usable biometric passcode". An invalidated key is thrown on, so
            // that handleCall answers "Key has been invalidated".
            deleteKeystoreKey()
            if (ex is KeyPermanentlyInvalidatedException) throw ex
            result.success("")
            return
        }

        // The main executor makes the callbacks run on the UI thread, where the channel result is
        // answered.
        val executor = ContextCompat.getMainExecutor(this.activity)
        val biometricPrompt = BiometricPrompt(activity, executor, DecryptPasscodeCallback(result, encryptedPasscode, this))

        val promptInfo = createPromptInfo()
        // Passing the cipher as a CryptoObject ties the authentication to it; the callback uses
        // the cipher returned in AuthenticationResult, not this local variable.
        biometricPrompt.authenticate(promptInfo,
                BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Reverses encryptRefreshToken without a prompt: the same three preference entries supply
     * ciphertext, IV and salt, and the passcode with that salt and IV rebuilds the cipher.
     * Exceptions, including the one a wrong passcode causes, propagate to handleCall.
     */
    private fun decryptRefreshToken(passcode: String): String {
        val sharedPreferences = this.applicationContext.getSharedPreferences(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_and_passcode_file),
                Context.MODE_PRIVATE
        )

        val ivString: String = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_iv_key), ""
        ) ?: ""
        val encryptedRefreshTokenString = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_key),
                ""
        ) ?: ""
        val saltString = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_salt_key),
                ""
        ) ?: ""

        val encryptedRefreshToken = decodeBase64(encryptedRefreshTokenString)
        val iv = decodeBase64(ivString)
        val salt = decodeBase64(saltString)

        cryptoManager = CipherProviderFactory.create()

        val cipher = cryptoManager.createDecryptCipherFromPasscode(passcode, salt, iv)

        // The plaintext was encoded with toByteArray, which defaults to UTF-8, so decoding with
        // UTF-8 returns the original token.
        return cipher.doFinal(encryptedRefreshToken).toString(Charsets.UTF_8)
    }

    /**
     * Opens the AndroidKeyStore, which must be loaded with a null parameter before use, and
     * removes the alias. The four checked failures are logged and turned into false; any other
     * exception propagates to the caller.
     */
    private fun deleteKey(alias: String): Boolean {

        try {
            val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            keyStore.deleteEntry(alias)
            return true
        } catch (e: KeyStoreException) {
            Log.e("Delete keystore key", "Failed deleting key $alias", e)
        } catch (e: CertificateException) {
            Log.e("Delete keystore key", "Failed deleting key $alias", e)
        } catch (e: IOException) {
            Log.e("Delete keystore key", "Failed deleting key $alias", e)
        } catch (e: NoSuchAlgorithmException) {
            Log.e("Delete keystore key", "Failed deleting key $alias", e)
        }
        return false
    }

    /**
     * Only prepares the passcode encryption; the encryption and storage happen in
     * EncryptPasscodeCallback once the user authenticates.
     */
    private fun encryptPasscode(passcode: String, result: MethodChannel.Result) {
        // Removes the previous key first, so the cipher below cannot use the key that protected an
        // earlier stored passcode.
        deleteKeystoreKey()
        cryptoManager = CipherProviderFactory.create()
        val cipher = cryptoManager.createEncryptCipher(this.keystoreAlias)

        val executor = ContextCompat.getMainExecutor(this.activity)
        val biometricPrompt = BiometricPrompt(activity, executor, EncryptPasscodeCallback(result, passcode, this))

        val promptInfo = createPromptInfo()

        biometricPrompt.authenticate(promptInfo,
                BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Encrypts the token right away with a cipher built from the passcode and a fresh salt, then
     * stores ciphertext, IV and salt as Base64 so that decryptRefreshToken can rebuild the same
     * cipher.
     */
    private fun encryptRefreshToken(refreshToken: String, passcode: String) {
        cryptoManager = CipherProviderFactory.create()

        // A new salt is taken on every call and must be stored, since decryptRefreshToken needs
        // exactly these bytes.
        val salt = cryptoManager.generateIv()

        val cipher = cryptoManager.createCipherFromPasscode(passcode, salt)
        // createCipherFromPasscode receives no IV, so the IV the cipher holds is read back here
        // and stored with the ciphertext.
        val iv = cipher.iv
        val encryptedRefreshToken = cipher.doFinal(refreshToken.toByteArray())

        val sharedPreferences = this.applicationContext.getSharedPreferences(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_and_passcode_file),
                Context.MODE_PRIVATE
        )

        val editor = sharedPreferences.edit()

        val encryptedRefreshTokenToBase64 = toBase64(encryptedRefreshToken)
        val ivToBase64 = toBase64(iv)
        val saltToBase64 = toBase64(salt)

        editor.putString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_key),
                encryptedRefreshTokenToBase64
        ).putString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_iv_key),
                ivToBase64
        ).putString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_salt_key),
                saltToBase64
        )
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate isRefreshTokenOnDevice already sees the new values.
        editor.apply()
    }

    /**
     * Read from the activity on each access; the nested callbacks reach it through their handler
     * reference.
     */
    private val applicationContext: Context
        get() = this.activity.applicationContext

    /**
     * Answers a plain biometric check with true on success and false on any prompt error, with no
     * cipher involved.
     */
    class AuthenticateCallback(private val result: MethodChannel.Result): BiometricPrompt.AuthenticationCallback(){
        // Ensures the channel result is answered only once
        private var completed: Boolean = false

        /**
         * Called for terminal errors, including cancellation and the negative button; the prompt
         * is closed after this.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Log.e("Authentication Prompt", "Error code:$errorCode, $errString")
            if(!completed) {
                completed = true
                result.success(false)
            }
        }

        /**
         * A rejected attempt leaves the prompt open for another try, so the result is not answered
         * here.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Log.e("Authentication Prompt", "Biometric authentication failed.")
        }

        override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(authResult)
            if(!completed) {
                completed = true
                result.success(true)
            }
        }
    }

    /**
     * Finishes decryptPasscode: on success it decrypts the stored passcode with the authenticated
     * cipher, and a prompt error is sent as a channel error with the error text as details.
     */
    class DecryptPasscodeCallback(
            private val result: MethodChannel.Result,
            private val encryptedPasscode: ByteArray,
            private val handler: BiometricAuthHandler)
        : BiometricPrompt.AuthenticationCallback(){
        // Ensures the channel result is answered only once
        private var completed: Boolean = false

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Log.e("Authentication Prompt", "Error code:$errorCode, $errString")
            if(!completed) {
                completed = true
                result.error("Failed decrypting passcode", null, errString)
            }
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Log.e("Authentication Prompt", "Biometric authentication failed.")
        }

        override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(authResult)
            if(!completed) {
                completed = true

                try {
                    // A missing CryptoObject or cipher throws NullPointerException, which is
                    // caught below together with any doFinal failure.
                    val cipher = authResult.cryptoObject!!.cipher!!
                    val passcode = cipher.doFinal(encryptedPasscode)

                    result.success(passcode.toString(Charsets.UTF_8))
                } catch (ex: Exception) {
                    Log.e("Authentication Prompt", "Authentication succeeded but returned no cipher to decrypt with")
                    // Follows the same convention as a cipher that cannot be built: the key is
                    // dropped and "" tells the caller that no passcode is available.
                    handler.deleteKeystoreKey()
                    result.success("")
                }
            }
        }

    }

    /**
     * Finishes encryptPasscode: after authentication it encrypts the passcode with the returned
     * cipher and stores ciphertext and IV as Base64 under the passcode keys that decryptPasscode
     * reads.
     */
    class EncryptPasscodeCallback(
            private val result: MethodChannel.Result,
            private val passcode: String,
            private val handler: BiometricAuthHandler)
        : BiometricPrompt.AuthenticationCallback(){
        // Ensures the channel result is answered only once
        private var completed: Boolean = false

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Log.e("Authentication Prompt", "Error code:$errorCode, $errString")
            if(!completed) {
                completed = true
                result.error("Failed encrypting passcode", null, errString)
            }
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Log.e("Authentication Prompt", "Biometric authentication failed.")
        }

        override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(authResult)
            val cipher = authResult.cryptoObject?.cipher
            if(cipher != null) {
                try {
                    // The IV was chosen when the cipher was set up for encryption, and
                    // decryptPasscode needs it to build the matching decrypt cipher.
                    val iv = cipher.iv
                    val encryptedPasscode = cipher.doFinal(passcode.toByteArray())

                    val sharedPreferences = handler.applicationContext.getSharedPreferences(
                        handler.applicationContext.getString(R.string.shared_prefs_refresh_token_and_passcode_file),
                        Context.MODE_PRIVATE
                    )

                    val editor = sharedPreferences.edit()
                    val ivToBase64 = handler.toBase64(iv)

                    val encryptedPasscodeBase64 = handler.toBase64(encryptedPasscode)

                    editor.putString(
                        handler.applicationContext.getString(R.string.shared_prefs_passcode_number_key),
                        encryptedPasscodeBase64
                    ).putString(
                        handler.applicationContext.getString(R.string.shared_prefs_passcode_number_iv_key),
                        ivToBase64
                    )
                    editor.apply()

                    // The result is answered only after apply has updated the in-memory
                    // preferences, so a following decryptPasscode call reads the new values.
                    if(!completed) {
                        completed = true
                        result.success("Done")
                    }
                } catch (ex: Exception) {
                    if(!completed) {
                        completed = true
                        result.error("Failed encrypting passcode", null, "Authentication succeeded but could not encrypt with returned cipher")
                    }
                }
            }

        }

    }

    /**
     * Requires BIOMETRIC_STRONG, the same class the prompt allows, because only strong biometrics
     * can authorise a CryptoObject.
     */
    private fun canUseBiometrics(activity: FragmentActivity): Boolean {
        val biometricManager = BiometricManager.from(activity)
        val canAuthenticate =
                biometricManager.canAuthenticate(BIOMETRIC_STRONG)

        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            return false
        }
        return true
    }

    /**
     * Base64.DEFAULT output may contain line breaks; decodeBase64 uses the same flag to read it
     * back.
     */
    private fun toBase64(bytes: ByteArray): String {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT)
    }

    /**
     * True only when ciphertext, IV and salt are all present and non-empty; the passcode entries
     * and the keystore key are not checked.
     */
    private fun isRefreshTokenOnDevice(): Boolean {
        val sharedPreferences = this.applicationContext.getSharedPreferences(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_and_passcode_file),
                Context.MODE_PRIVATE
        )

        val encryptedRefreshTokenString = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_key),
                null
        )
        val ivString = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_iv_key),
                null
        )
        val saltString = sharedPreferences.getString(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_salt_key),
                null
        )

        return !encryptedRefreshTokenString.isNullOrEmpty() && !ivString.isNullOrEmpty() && !saltString.isNullOrEmpty()
    }

    private fun decodeBase64(text: String): ByteArray {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT)
    }

    /**
     * Ignores the boolean from deleteKey; failures are only logged.
     */
    private fun deleteKeystoreKey() {
        deleteKey(this.keystoreAlias)
    }

    /**
     * Shows the prompt without a CryptoObject, so success only confirms the user and unlocks no
     * key.
     */
    private fun authenticateWithBiometrics(result: MethodChannel.Result) {
        val executor = ContextCompat.getMainExecutor(this.activity)
        val biometricPrompt = BiometricPrompt(activity, executor, AuthenticateCallback(result))

        biometricPrompt.authenticate(createPromptInfo())
    }

    /**
     * Shared by all three prompts, so they look the same and allow the same authenticators.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder().apply {
            setTitle("Auðkenning með\u00a0fingrafari")
            setSubtitle("Fingrafar")

            setDescription("Notaðu fingrafar til að auðkenna þig")
            setNegativeButtonText("Hætta")
            // No extra confirmation tap is asked for after a passive biometric match.
            setConfirmationRequired(false)

            // Device credential is not among the allowed authenticators, which is why a negative
            // button text must be set above.
            setAllowedAuthenticators(BIOMETRIC_STRONG)

        }.build()
    }

    /**
     * Clears both the refresh token entries and the passcode entries in one edit, then deletes the
     * keystore key.
     */
    private fun removeRefreshTokenAndPasscode() {
        val sharedPreferences = this.applicationContext.getSharedPreferences(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_and_passcode_file),
                Context.MODE_PRIVATE
        )

        val editor = sharedPreferences.edit()

        editor.remove(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_key)
        ).remove(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_iv_key)
        ).remove(
                this.applicationContext.getString(R.string.shared_prefs_refresh_token_salt_key)
        ).remove(
                this.applicationContext.getString(R.string.shared_prefs_passcode_number_key)
        ).remove(
                this.applicationContext.getString(R.string.shared_prefs_passcode_number_iv_key)
        )
        editor.apply()

        deleteKey(this.keystoreAlias)
    }
}
