// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): a card to push to
// the wallet.
package com.google.android.gms.tapandpay.issuer

class PushTokenizeRequest private constructor() {
    var displayName: String? = null
        private set
    var lastDigits = ""
        private set
    private var network = 0
    private var tokenServiceProvider = 0
    private var opaquePaymentCard: ByteArray? = null
    private var userAddress: UserAddress? = null

    class Builder {
        private val request = PushTokenizeRequest()

        fun setDisplayName(displayName: String) = apply { request.displayName = displayName }

        fun setLastDigits(lastDigits: String) = apply { request.lastDigits = lastDigits }

        fun setNetwork(network: Int) = apply { request.network = network }

        fun setTokenServiceProvider(tokenServiceProvider: Int) = apply { request.tokenServiceProvider = tokenServiceProvider }

        fun setOpaquePaymentCard(opaquePaymentCard: ByteArray) = apply { request.opaquePaymentCard = opaquePaymentCard }

        fun setUserAddress(userAddress: UserAddress) = apply { request.userAddress = userAddress }

        fun build() = request
    }
}
