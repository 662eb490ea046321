/*
 * Connects Flutter method-channel calls to Google Tap and Pay and NFC card emulation. It can
 * report whether a card with a given last-four suffix is in the wallet and provision that card. It
 * can also hand back wallet and device identifiers, and check or ask for the wallet's HCE service
 * as the default payment app. handleCall picks a branch by call.method and suspends on Play
 * services Tasks through await. One lazily built TapAndPayClient is shared by every branch. Flows
 * that need the wallet's own UI run through the hosting Activity, and their request codes are
 * WalletAction ordinals.
 */
package app.channel2

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import com.google.android.gms.tapandpay.TapAndPayStatusCodes
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.UserAddress
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.tasks.await

/**
 * The Activity is needed because tokenize, pushTokenize, startActivityForResult, setResult and
 * finish all act on it.
 */
class GoogleWalletHandler(private val activity: Activity) : MethodHandler {
    override val channelName = "indo.is/wallet"

    /**
     * Built from the application context on first use, so a handler that only gets NFC or a2a
     * calls never creates a client.
     */
    private val client: TapAndPayClient by lazy {
        TapAndPay.getClient(activity.applicationContext);
    }

    /**
     * Method names with no matching branch get notImplemented.
     */
    override suspend fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "cardProvisioningState" -> {
                try {
                    // A missing argument sends an error whose code names the argument, and the
                    // branch stops there.
                    val primaryAccountSuffix = call.argument<String>("primaryAccountSuffix") ?: return result.error("primaryAccountSuffix", null, null);

                    // Without an active wallet no card can be provisioned; other API errors fall through to the token list.
                    try {
                        // The wallet id itself is discarded, because this call only probes for the
                        // no-active-wallet status.
                        client.activeWalletId.await()
                    } catch (exception: ApiException) {
                        if (exception.statusCode == TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET) {
                            result.success("CARD_NOT_PROVISIONED");
                            return
                        }
                    }


                    // Matching is on the card's last four digits only. With suffix "1234" and
                    // tokens ending 1234 (ACTIVE) and 5678, one token survives, so the answer is
                    // CARD_PROVISIONED.
                    client.listTokens().await()
                        .filter { it.fpanLastFour == primaryAccountSuffix }
                        .also {
                            // The empty check comes first so first() never throws; only the first
                            // token whose fpanLastFour matches the suffix decides the state.
                            when {
                                it.isEmpty()                                                 -> result.success("CARD_NOT_PROVISIONED")
                                // Pending and suspended tokens count as provisioned alongside
                                // active ones. Any other state of the first match gives
                                // CARD_NOT_PROVISIONED.
                                when (it.first().tokenState) {
                                    TapAndPay.TOKEN_STATE_PENDING,
                                    TapAndPay.TOKEN_STATE_SUSPENDED,
                                    TapAndPay.TOKEN_STATE_ACTIVE,
                                    -> true

                                    else                                 -> false
                                }
                                                                -> result.success("CARD_PROVISIONED")

                                else -> result.success("CARD_NOT_PROVISIONED")
                            }; };
                } catch (error: Exception) {
                    // This also catches API errors from listTokens, which go back with the
                    // exception message as details.
                    result.error("cardProvisioningState", null, error.message);
                }
            }

            "provision" -> {
                try {
                    val primaryAccountSuffix = call.argument<String>("primaryAccountSuffix") ?: return result.error("primaryAccountSuffix", null, null);

                    // The payload is only used by the push path, but it is required even when an
                    // existing token is found.
                    val opaquePaymentCard = call.argument<ByteArray>("payload") ?: return result.error("payload", null, null);
                    val address1 = call.argument<String>("address1") ?: return result.error("address1", null, null);
                    val locality = call.argument<String>("locality") ?: return result.error("locality", null, null);
                    // The argument is read under the key "area", while a missing value is reported
                    // with the code "administrativeArea".
                    val administrativeArea = call.argument<String>("area") ?: return result.error("administrativeArea", null, null);
                    val name = call.argument<String>("name") ?: return result.error("name", null, null);
                    val phoneNumber = call.argument<String>("phoneNumber") ?: return result.error("phoneNumber", null, null);
                    val postalCode = call.argument<String>("postalCode") ?: return result.error("postalCode", null, null);

                    // A failed token lookup is treated as "no existing token" and falls back to push provisioning
                    val token = try {
                        // The first token whose fpanLastFour equals the suffix is reused.
                        client.listTokens().await()
                            .firstOrNull { it.fpanLastFour == primaryAccountSuffix }
                    } catch (error: Exception) {
                        null
                    }
                    // With a matching token, tokenize resumes that token, and the payload and
                    // address go unused. Success is sent as soon as the wallet flow is launched,
                    // not when it finishes. The outcome comes back as an activity result under the
                    // push-provision request code.
                    if (token != null) {
                        client.tokenize(
                            activity,
                            token.issuerTokenId,
                            TapAndPay.TOKEN_PROVIDER_VISA,
                            "Sample Bank",
                            TapAndPay.CARD_NETWORK_VISA,
                            WalletAction.GOOGLE_WALLET_PUSH_PROVISION.ordinal
                        )
                        result.success(null);
                    } else {
                        // Display name, network and token service provider are fixed to the bank's
                        // Visa setup, and the address country is always "IS".
                        val pushTokenizeRequest = PushTokenizeRequest.Builder()
                            .setDisplayName("Sample Bank").setLastDigits(primaryAccountSuffix).setNetwork(TapAndPay.CARD_NETWORK_VISA)
                            .setTokenServiceProvider(TapAndPay.TOKEN_PROVIDER_VISA)
                            .setOpaquePaymentCard(opaquePaymentCard)
                            .setUserAddress(
                                UserAddress.Builder()
                                    .setAddress1(address1)
                                    .setCountryCode("IS")
                                    .setLocality(locality)
                                    .setAdministrativeArea(administrativeArea)
                                    .setName(name)
                                    .setPhoneNumber(phoneNumber)
                                    .setPostalCode(postalCode)
                                    .build()
                            ).build()

                        // This launches the wallet's push-provisioning UI, and its outcome also
                        // arrives through the push-provision request code.
                        client.pushTokenize(activity, pushTokenizeRequest, WalletAction.GOOGLE_WALLET_PUSH_PROVISION.ordinal)
                        result.success(null);
                    }
                } catch (exception: ApiException) {
                    // No active wallet gets its own NO_WALLET_APP code so the caller can tell it apart
                    // from other API failures.
                    if (exception.statusCode == TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET) {
                        result.error("NO_WALLET_APP", null, null)
                        return
                    }
                    result.error("provision", null, exception.message)
                } catch (error: Exception) {
                    // For non-API failures the exception object itself goes as details, not its
                    // message.
                    result.error("provision", null, error)
                }
            }

            "a2a" -> {
                try {
                    // If activationData is missing, the error is returned and the activity keeps
                    // running.
                    val activationData = call.argument<String>("activationData") ?: return result.error("activationData", null, null);

                    // The two extras carry the approval and the activation code back to whichever
                    // app started this activity for a result.
                    val intent = Intent()
                    intent.putExtra(
                        "BANKING_APP_ACTIVATION_RESPONSE",
                        "approved"
                    )
                    intent.putExtra(
                        "BANKING_APP_ACTIVATION_CODE",
                        activationData
                    )
                    // The result must be set before finish so the calling app receives it.
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } catch (e: Exception) {
                    // Failure still uses RESULT_OK, and the "failed" response value is what tells
                    // the caller the activation did not go through.
                    val intent = Intent()
                    intent.putExtra(
                        "BANKING_APP_ACTIVATION_RESPONSE",
                        "failed"
                    )
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
            }

            "setWalletDefault" -> {
                try {
                    // Asks the user to make the Play services Tap and Pay HCE service the default
                    // for NFC payments.
                    val hceIntent = Intent(CardEmulation.ACTION_CHANGE_DEFAULT);
                    hceIntent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
                    hceIntent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, ComponentName("com.google.android.gms", "com.google.android.gms.tapandpay.hce.service.TpHceService"))
                    activity.startActivityForResult(hceIntent, WalletAction.GOOGLE_WALLET_SET_DEFAULT.ordinal);

                    // Success means only that the system dialog was started; the user's choice
                    // returns under the set-default request code.
                    result.success(null);
                } catch (error: Exception) {
                    result.error("setWalletDefault", null, error);
                }
            }

            "provisioningDetails" -> {
                try {
                    // return a map with the values for the wallet sdk
                    val googlePayClientWalletId = client.activeWalletId.await()
                    val deviceId = client.stableHardwareId.await()

                    // clientAppId is a fixed string, and only the two identifiers come from the
                    // client.
                    result.success(mapOf(
                        "clientWalletAccountId" to googlePayClientWalletId,
                        "clientDeviceId" to deviceId,
                        "clientAppId" to "YOUR_CLIENT_APP_ID"
                    ))
                } catch (exception: ApiException) {
                    if (exception.statusCode == TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET) {
                        result.error("NO_WALLET_APP", null, null)
                    } else {
                        result.error("provisioningDetails", null, exception.message)
                    }
                } catch (error: Exception) {
                    result.error("provisioningDetails", null, error);
                }
            }

            "isWalletDefault" -> {
                try {
                    // Checks whether the same HCE component used by setWalletDefault is the
                    // current default service for the payment category.
                    val isDefaultServiceForPayment = CardEmulation
                        .getInstance(
                            (activity.getSystemService(Context.NFC_SERVICE) as NfcManager)
                                .getDefaultAdapter()
                        )
                        .isDefaultServiceForCategory(
                            ComponentName(
                                "com.google.android.gms",
                                "com.google.android.gms.tapandpay.hce.service.TpHceService",
                            ),
                            CardEmulation.CATEGORY_PAYMENT,
                        );
                    result.success(isDefaultServiceForPayment);
                } catch (error: Exception) {
                    // Any failure here, including one from obtaining the NFC manager or adapter,
                    // is reported under the isWalletDefault code.
                    result.error("isWalletDefault", null, error);
                }
            }

            else -> result.notImplemented();
        }
    }
}
