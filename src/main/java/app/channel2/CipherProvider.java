/*
 * Contract for building AES ciphers from one of two key sources: a key stored under an alias, or a
 * key derived from a passcode and salt. Encrypt methods need no IV. The matching decrypt methods
 * need the IV that the encrypt cipher used, plus the same alias or the same passcode and salt.
 */
package app.channel2;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public interface CipherProvider {
    /**
     * Decrypts with the key stored under keyAlias, so the alias and IV must match the ones used
     * when encrypting.
     */
    Cipher createDecryptCipher(String keyAlias, byte[] initializationVector) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, NoSuchPaddingException;

    /**
     * Returns fresh random bytes that callers can use as an IV.
     */
    byte[] generateIv();
    Cipher createEncryptCipher(String keyAlias);
    /**
     * Derives the key from passcode and salt; decrypting later needs both values again.
     */
    Cipher createCipherFromPasscode(String passcode, byte[] salt) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException;
    Cipher createDecryptCipherFromPasscode(String passcode, byte[] salt,
                                           byte[] initializationVector)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException;
}
