/*
 * Lists the two wallet actions as constants, with no fields or behaviour.
 */
package app.channel2;

public enum WalletAction {
    GOOGLE_WALLET_PUSH_PROVISION,
    GOOGLE_WALLET_SET_DEFAULT,
}
