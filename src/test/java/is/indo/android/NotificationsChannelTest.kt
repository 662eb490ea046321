/*
 * Drives the notifications channel from the Dart end and plays the system's side of the
 * POST_NOTIFICATIONS request by hand. The request shows up as an activity started for a result,
 * and the test sends back a result intent that the activity turns into onRequestPermissionsResult.
 */
package `is`.indo.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsChannelTest {
    private val channel = "indo.is/notifications"
    private val app = startApp().get()
    private val permission = Manifest.permission.POST_NOTIFICATIONS

    /** The system's answer to the permission request that the app made last. */
    private fun answerRequest(result: Int) {
        val request = shadowOf(app).nextStartedActivityForResult
        // Also checks that POST_NOTIFICATIONS, and nothing else, was requested.
        assertEquals(listOf(permission), shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // The names and results extras are what Activity reads to build the arrays passed to
        // onRequestPermissionsResult.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    @Test
    fun permissionRequestAnswersWhatTheUserChose() {
        assertEquals(false, app.call(channel, "haveNotificationsBeenGranted").value)

        val denied = app.call(channel, "requestAuthorization")
        // Not answered yet: the reply waits for the system's decision.
        assertFalse(denied.answered)
        answerRequest(PackageManager.PERMISSION_DENIED)
        assertEquals(false, denied.value)

        val granted = app.call(channel, "requestAuthorization")
        // Granted first so that the later haveNotificationsBeenGranted check sees it. The
        // requestAuthorization reply itself follows the result sent next.
        shadowOf(app.application).grantPermissions(permission)
        answerRequest(PackageManager.PERMISSION_GRANTED)
        assertEquals(true, granted.value)
        assertEquals(true, app.call(channel, "haveNotificationsBeenGranted").value)
    }

    @Test
    fun pushTokenIsSentBackToTheDartEnd() {
        val calls = app.listen(channel)
        app.call(channel, "requestDevicePushToken")
        val token = FirebaseMessaging.getInstance().token.result
        // The platform answers by calling setDevicePushToken on the same channel, with the token
        // in a map under devicePushToken.
        assertEquals(listOf("setDevicePushToken {devicePushToken=$token}"), calls)
    }
}
