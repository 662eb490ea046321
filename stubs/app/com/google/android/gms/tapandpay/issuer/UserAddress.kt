// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): the card holder's
// address, built under the member names the wallet handler calls.
package com.google.android.gms.tapandpay.issuer

class UserAddress private constructor() {
    private var address1: String? = null
    private var countryCode: String? = null
    private var locality: String? = null
    private var administrativeArea: String? = null
    private var name: String? = null
    private var phoneNumber: String? = null
    private var postalCode: String? = null

    class Builder {
        private val address = UserAddress()

        fun setAddress1(address1: String) = apply { address.address1 = address1 }

        fun c(administrativeArea: String) = apply { address.administrativeArea = administrativeArea }

        fun d(countryCode: String) = apply { address.countryCode = countryCode }

        fun e(locality: String) = apply { address.locality = locality }

        fun f(name: String) = apply { address.name = name }

        fun g(phoneNumber: String) = apply { address.phoneNumber = phoneNumber }

        fun h(postalCode: String) = apply { address.postalCode = postalCode }

        fun build() = address
    }
}
