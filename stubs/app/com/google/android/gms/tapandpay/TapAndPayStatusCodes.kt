// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): the status code
// that the in-memory wallet fails with.
package com.google.android.gms.tapandpay

object TapAndPayStatusCodes {
    const val TAP_AND_PAY_NO_ACTIVE_WALLET = 15002
}
