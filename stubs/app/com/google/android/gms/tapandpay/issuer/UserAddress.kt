// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): the card holder's
// address.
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

        fun setAdministrativeArea(administrativeArea: String) = apply { address.administrativeArea = administrativeArea }

        fun setCountryCode(countryCode: String) = apply { address.countryCode = countryCode }

        fun setLocality(locality: String) = apply { address.locality = locality }

        fun setName(name: String) = apply { address.name = name }

        fun setPhoneNumber(phoneNumber: String) = apply { address.phoneNumber = phoneNumber }

        fun setPostalCode(postalCode: String) = apply { address.postalCode = postalCode }

        fun build() = address
    }
}
