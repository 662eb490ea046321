/*
 * Drives the wallet channel of a started app and checks the activity it starts and the result it
 * sets. A card is pushed, then resumed, then an activation code is handed back; each missing
 * argument or missing wallet gives its own error code; and the default payment service is asked
 * for and tested.
 */
package `is`.indo.android

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.cardemulation.CardEmulation
import com.google.android.gms.tapandpay.TapAndPayClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation

@RunWith(RobolectricTestRunner::class)
class WalletChannelTest {
    private val channel = "indo.is/wallet"
    /**
     * JUnit makes a new instance for each test, so each test starts its own app.
     */
    private val app = startApp().get()
    /**
     * The arguments provision takes; the missing-argument test drops area from it.
     */
    private val card = mapOf(
        "primaryAccountSuffix" to "4321", "payload" to byteArrayOf(1, 2, 3), "address1" to "Laugavegur 1",
        "locality" to "Reykjavík", "area" to "Höfuðborgarsvæðið", "name" to "Jón Jónsson",
        "phoneNumber" to "5551234", "postalCode" to "101",
    )

    private fun call(method: String, arguments: Any? = null) = app.call(channel, method, arguments)

    @Test
    fun provisioningPushesTheCardThenResumesItsToken() {
        val suffix = mapOf("primaryAccountSuffix" to "4321")
        assertEquals("CARD_NOT_PROVISIONED", call("cardProvisioningState", suffix).value)

        assertTrue(call("provision", card).answered)
        // The first provision pushes the card, started for request code 0, after which suffix 4321
        // reads as provisioned.
        val pushed = shadowOf(app).nextStartedActivityForResult
        assertEquals(TapAndPayClient.ACTION_PUSH_TOKENIZE, pushed.intent.action)
        assertEquals(0, pushed.requestCode)
        assertEquals("CARD_PROVISIONED", call("cardProvisioningState", suffix).value)
        assertEquals("CARD_NOT_PROVISIONED", call("cardProvisioningState", mapOf("primaryAccountSuffix" to "9999")).value)

        call("provision", card)
        // Provisioning the same card again starts ACTION_TOKENIZE, not a second push.
        assertEquals(TapAndPayClient.ACTION_TOKENIZE, shadowOf(app).nextStartedActivityForResult.intent.action)

        @Suppress("UNCHECKED_CAST")
        val details = call("provisioningDetails").value as Map<String, String>
        // Keys are compared as an ordered list, so the handler's map must keep this order.
        assertEquals(listOf("clientWalletAccountId", "clientDeviceId", "clientAppId"), details.keys.toList())

        call("a2a", mapOf("activationData" to "code-42"))
        assertEquals(Activity.RESULT_OK, shadowOf(app).resultCode)
        assertEquals("code-42", shadowOf(app).resultIntent.getStringExtra("BANKING_APP_ACTIVATION_CODE"))
        assertTrue(app.isFinishing)
    }

    @Test
    fun missingArgumentOrWalletIsAnsweredWithItsOwnError() {
        // On a fresh app no card has been pushed, so there is no active wallet.
        assertEquals("NO_WALLET_APP", call("provisioningDetails").errorCode)
        // Each missing argument is reported under its own name; area is reported as
        // administrativeArea.
        assertEquals("administrativeArea", call("provision", card - "area").errorCode)
        assertEquals("primaryAccountSuffix", call("cardProvisioningState").errorCode)
        assertEquals("activationData", call("a2a").errorCode)
    }

    @Test
    fun defaultPaymentServiceIsAskedForAndChecked() {
        call("setWalletDefault")
        val request = shadowOf(app).nextStartedActivityForResult
        assertEquals(CardEmulation.ACTION_CHANGE_DEFAULT, request.intent.action)
        // Request code 1 keeps this request apart from provisioning's code 0.
        assertEquals(1, request.requestCode)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        // With both NFC features on and no default payment service set, the answer is false.
        assertEquals(false, call("isWalletDefault").value)
        val walletService = ComponentName("com.google.android.gms", "com.google.android.gms.tapandpay.hce.service.TpHceService")
        ShadowCardEmulation.setDefaultServiceForCategory(walletService, CardEmulation.CATEGORY_PAYMENT)
        assertEquals(true, call("isWalletDefault").value)
    }
}
