// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): hands out a client
// of the plain in-memory wallet in TapAndPayClient.
package com.google.android.gms.tapandpay

import android.content.Context

object TapAndPay {
    const val TOKEN_STATE_PENDING = 2
    const val TOKEN_STATE_SUSPENDED = 4
    const val TOKEN_STATE_ACTIVE = 5
    const val CARD_NETWORK_VISA = 4
    const val TOKEN_PROVIDER_VISA = 4

    /**
     * Each call makes a new client with its own empty wallet here; the real SDK's clients all
     * reach the device's one wallet.
     */
    fun getClient(context: Context) = TapAndPayClient(context)
}
