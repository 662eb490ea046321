// Stand-in for Google's wallet SDK (com.google.android.gms.tapandpay, not served): a plain in-memory
// wallet, kept by the client, with the members the wallet handler calls. It has no wallet until a
// card is provisioned; the wallet's screen is an activity started for the caller's request code.
package com.google.android.gms.tapandpay

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenInfo
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class TapAndPayClient internal constructor(private val context: Context) {
    private var walletId: String? = null
    /**
     * A new random id per client here; the real stable hardware id stays the same for the device.
     */
    private val hardwareId = UUID.randomUUID().toString()
    private val tokens = mutableListOf<TokenInfo>()

    /** Fails with TAP_AND_PAY_NO_ACTIVE_WALLET while there is no active wallet. */
    val activeWalletId: Task<String>
        get() = walletId?.let { Tasks.forResult(it) } ?: Tasks.forException(ApiException(Status(TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET)))

    val stableHardwareId: Task<String>
        get() = Tasks.forResult(hardwareId)

    fun listTokens(): Task<List<TokenInfo>> = Tasks.forResult(tokens.toList())

    /** Resumes provisioning of the token with this issuer token id and leaves it active. */
    fun tokenize(activity: Activity, issuerTokenId: String, tokenServiceProvider: Int, displayName: String,
                 network: Int, requestCode: Int) {
        tokens.filter { it.issuerTokenId == issuerTokenId }.forEach { it.tokenState = TapAndPay.TOKEN_STATE_ACTIVE }
        startWalletScreen(activity, ACTION_TOKENIZE, requestCode, displayName)
    }

    /** Adds the card as an active token under the request's last digits, making a wallet if none. */
    fun pushTokenize(activity: Activity, request: PushTokenizeRequest, requestCode: Int) {
        if (walletId == null) walletId = UUID.randomUUID().toString()
        tokens += TokenInfo(request.lastDigits, UUID.randomUUID().toString(), TapAndPay.TOKEN_STATE_ACTIVE)
        startWalletScreen(activity, ACTION_PUSH_TOKENIZE, requestCode, request.displayName)
    }

    private fun startWalletScreen(activity: Activity, action: String, requestCode: Int, displayName: String?) {
        // The intent names the caller's own package, so no wallet screen opens here; the real
        // client opens the wallet's screen in Google Play services.
        val intent = Intent(action).setPackage(context.packageName).putExtra(EXTRA_DISPLAY_NAME, displayName)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val ACTION_TOKENIZE = "com.google.android.gms.tapandpay.TOKENIZE"
        const val ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE"
        const val EXTRA_DISPLAY_NAME = "displayName"
    }
}
