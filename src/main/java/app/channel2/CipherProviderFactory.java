/*
 * Hands out the keystore-backed CipherProvider, building a new one on each create call.
 */
package app.channel2;

public final class CipherProviderFactory {
    public static final CipherProvider create() {
        return new KeyStoreCipherProvider();
    }
}
