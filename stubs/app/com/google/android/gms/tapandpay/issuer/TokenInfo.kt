// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): a card's token in
// the in-memory wallet, under the member names the wallet handler calls.
package com.google.android.gms.tapandpay.issuer

class TokenInfo internal constructor(
    private val lastDigits: String,
    private val issuerTokenId: String,
    internal var state: Int,
) {
    /** The card's last digits. */
    fun n() = lastDigits

    /** The issuer's token id. */
    fun o() = issuerTokenId

    /** The token's state. */
    fun p() = state

    companion object {
        const val TOKEN_STATE_ACTIVE = 5
    }
}
