/*
 * Builds AES/GCM/NoPadding ciphers from two key sources: a key held in the Android keystore under
 * an alias, created on first use and usable only after user authentication, or a key derived from
 * a passcode and salt with PBKDF2. Encrypt ciphers are initialised without an IV, while decrypt
 * ciphers take the IV and a 128-bit tag length. Each call builds a new Cipher and looks up or
 * derives its key again, so the class keeps no state beyond its constants.
 */
package app.channel2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class KeyStoreCipherProvider implements CipherProvider {
    /**
     * Used as the PBKDF2 output length in bits (128 bits gives a 16-byte AES key) and as the GCM
     * tag length in bits in both decrypt paths.
     */
    private final int keySize = 128;
    /**
     * Number of random bytes that generateIv returns.
     */
    private final int ivSize = 8;
    /**
     * Changing this count or keySize derives a different key from the same passcode and salt, so
     * data encrypted earlier would no longer decrypt.
     */
    private final int iterationCount = 65536;

    private final String keyStoreName = "AndroidKeyStore";
    private final String blockMode = KeyProperties.BLOCK_MODE_GCM;
    private final String padding = KeyProperties.ENCRYPTION_PADDING_NONE;
    private final String algorithm = KeyProperties.KEY_ALGORITHM_AES;

    private Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Gives "AES/GCM/NoPadding", which must match the block mode and padding set in the
        // keystore key's spec, because keystore keys only work with the modes they were generated
        // for.
        final String transformation = algorithm + "/" + blockMode + "/" + padding;
        return Cipher.getInstance(transformation);
    }

    private SecretKey getOrCreateKey(final String keyAlias) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance(keyStoreName);
        // A KeyStore must be loaded before it can be queried; the Android keystore takes a null
        // stream.
        keyStore.load(null);

        // Returns null when nothing is stored under the alias; keystore keys carry no password,
        // hence the null.
        final Key key = keyStore.getKey(keyAlias, null);

        if (key != null) {
            return (SecretKey)key;
        }

        // A generator from the AndroidKeyStore provider stores the new key under the alias, so the
        // next call finds it at the lookup above.
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm, keyStoreName);
        final KeyGenParameterSpec.Builder keyGenParameterSpecBuilder =
                new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(blockMode)
                .setEncryptionPaddings(padding)
                .setUserAuthenticationRequired(true);
        final KeyGenParameterSpec keyGenParameterSpec = keyGenParameterSpecBuilder.build();

        keyGenerator.init(keyGenParameterSpec);

        return keyGenerator.generateKey();
    }

    private SecretKey deriveKeyFromPasscode(final String passcode, final byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        final PBEKeySpec spec = new PBEKeySpec(
                passcode.toCharArray(),
                salt,
                iterationCount,
                keySize
        );

        final SecretKeyFactory keyFactory =
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        // The raw 16 bytes are wrapped again as an AES key, because the factory's secret is not
        // typed as an AES key.
        final byte[] key = keyFactory.generateSecret(spec).getEncoded();

        return new SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES);
    }

    @Override
    public Cipher createDecryptCipher(final String keyAlias,
                                      final byte[] initializationVector)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        final Cipher cipher = createCipher();
        // On an alias with no stored key, a new key is generated here instead of failing.
        final SecretKey secretKey = getOrCreateKey(keyAlias);
        // The first argument is the tag length in bits (128); the IV must be exactly the one the
        // encrypting cipher used.
        final AlgorithmParameterSpec algoParameterSpec = new GCMParameterSpec(keySize,
                initializationVector);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, algoParameterSpec);
        return cipher;
    }

    @Override
    public byte[] generateIv() {
        final byte[] initializationVector = new byte[ivSize];
        final SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(initializationVector);
        return initializationVector;
    }

    @Override
    public Cipher createEncryptCipher(final String keyAlias) {
        try {
            final Cipher cipher = createCipher();
            final SecretKey secretKey = getOrCreateKey(keyAlias);
            // No IV is passed, so the cipher generates its own; callers must read it with
            // cipher.getIV() and keep it for createDecryptCipher.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher;
        } catch (Throwable throwable) {
            // Keystore failures reach the caller unchanged even though this method declares no
            // checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public Cipher createCipherFromPasscode(String passcode, byte[] salt)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException {
        final Cipher cipher = createCipher();
        final SecretKey secretKey = deriveKeyFromPasscode(passcode, salt);
        // As in createEncryptCipher, the cipher picks the IV, which the caller must keep along
        // with the salt.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher;
    }

    @Override
    public Cipher createDecryptCipherFromPasscode(String passcode, byte[] salt,
                                                  byte[] initializationVector)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        final Cipher cipher = createCipher();
        final AlgorithmParameterSpec algoParameterSpec = new GCMParameterSpec(keySize,
                initializationVector);
        // The same passcode, salt, iteration count and key size reproduce the key that
        // createCipherFromPasscode used.
        final SecretKey secretKey = deriveKeyFromPasscode(passcode, salt);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, algoParameterSpec);
        return cipher;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast does nothing and the original throwable propagates;
        // the RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
