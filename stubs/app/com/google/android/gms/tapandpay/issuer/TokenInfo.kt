// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): a card's token in
// the in-memory wallet.
package com.google.android.gms.tapandpay.issuer

class TokenInfo internal constructor(val fpanLastFour: String, val issuerTokenId: String, tokenState: Int) {
    var tokenState = tokenState
        internal set
}
