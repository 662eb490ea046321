/*
 * Answers notification-permission calls from Flutter over a channel named by a string resource.
 * Authorization requests go to the activity along with the pending result. Push tokens come back
 * asynchronously as a separate setDevicePushToken call. Grant checks answer true or false, or
 * return an error below API 33 or on an unexpected permission value.
 */
package app.channel2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import `is`.indo.android.MainActivity
import `is`.indo.android.R

class NotificationPermissionHandler(
    private val activity: MainActivity
) : MethodHandler {

    override val channelName = activity.applicationContext.getString(R.string.default_notification_channel_id)
    private val requestCode = 1

    override suspend fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestAuthorization" -> {
                activity.requestNotificationPermission(requestCode, result)
            }

            "requestDevicePushToken" -> {
                // The result is never answered here; the token arrives later through
                // MethodChannelManager, and nothing is sent if fetching it fails.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    MethodChannelManager.sendOnChannel(
                        channelName,
                        method = "setDevicePushToken",
                        arguments = mapOf("devicePushToken" to token),
                    )
                }
            }

            "haveNotificationsBeenGranted" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    when (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                        PackageManager.PERMISSION_DENIED -> {
                            result.success(false)
                        }

                        PackageManager.PERMISSION_GRANTED -> {
                            result.success(true)
                        }

                        else -> { // shouldn't be reachable
                            result.error("Unknown state", null, null)
                        }
                    }
                } else {
                    // Below Android 13 there is no POST_NOTIFICATIONS runtime permission, so an
                    // error is reported instead of a boolean.
                    result.error("API level too low", null, null)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
