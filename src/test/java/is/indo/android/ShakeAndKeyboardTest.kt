/*
 * Checks platform features from the Dart end. The shake detector must report one shakeDetected
 * call per shake, and only while the activity is resumed. The report call builds an email chooser,
 * and the keyboard calls read locales from the enabled input methods. The activity controller is
 * kept so that a test can pause and resume.
 */
package `is`.indo.android

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShakeAndKeyboardTest {
    private val controller = startApp()
    private val app = controller.get()

    /** Strong accelerometer readings every 50 ms for half a second. */
    private fun shake(sensorManager: SensorManager, accelerometer: Sensor) {
        // Timestamps are in nanoseconds, so the eleven readings, 50 ms apart, span 0 to 500 ms; 20
        // on the x axis is about twice gravity.
        val start = System.nanoTime()
        repeat(11) { i ->
            val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(20f, 0f, 0f))
                .setTimestamp(start + i * 50_000_000L).build()
            shadowOf(sensorManager).sendSensorEventToListeners(event)
        }
        // Lets work that the listener queued on the main looper, such as the channel call, run.
        idleMain()
    }

    @Test
    fun shakeReachesTheDartEndWhileTheAppIsResumed() {
        val sensorManager = app.getSystemService(SensorManager::class.java)!!
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        // The accelerometer was added after startApp had already resumed; pausing and resuming
        // makes onResume start listening with it present.
        controller.pause().resume()
        val calls = app.listen("indo.is/shakeandreport")

        shake(sensorManager, accelerometer)
        // Eleven strong readings produce one call, not one per reading.
        assertEquals(listOf("shakeDetected {}"), calls)
        controller.pause()
        // Pausing stopped the listening, so the same shake adds nothing.
        shake(sensorManager, accelerometer)
        assertEquals(1, calls.size)
    }

    @Test
    fun reportStartsAnEmailChooserWithTheScreenshotWhenThereIsOne() {
        // A one-byte file in cacheDir is passed as the screenshot; its content is never checked.
        val screenshot = File(app.cacheDir, "screenshot.png").apply { writeBytes(byteArrayOf(1)) }
        val report = mapOf("emailAddress" to "villa@indo.is", "subject" to "Villa", "body" to "Lýsing",
            "screenshotPath" to screenshot.path)
        assertEquals("Done", app.call("indo.is/shakeandreport", "onReport", report).value)

        // The started activity is a chooser, and the email intent is its EXTRA_INTENT.
        val email = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(arrayOf("villa@indo.is"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Villa", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Lýsing", email.getStringExtra(Intent.EXTRA_TEXT))
        val stream = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is shared as a content URI under the app's provider authority, with the cache
        // directory appearing as the cache path segment, not as a file path.
        assertEquals("content://is.indo.android.provider/cache/screenshot.png", stream.toString())

        app.call("indo.is/shakeandreport", "onReport", report - "screenshotPath")
        val withoutScreenshot = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // With no screenshotPath, the email carries no stream.
        assertNull(withoutScreenshot.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    private fun subtype(mode: String, languageTag: String) = InputMethodSubtype.InputMethodSubtypeBuilder()
        .setSubtypeMode(mode).setLanguageTag(languageTag).build()

    @Test
    fun keyboardLocalesLeaveOutOtherSubtypes() {
        val icelandic = subtype("keyboard", "is-IS")
        // This method mixes keyboard subtypes with a voice one, so filtering by mode is checked
        // within a single method.
        val keyboard = InputMethodInfo(InputMethodInfo("a.keyboard", "Ime", "Keyboard", null),
            listOf(subtype("keyboard", "en-US"), subtype("voice", "fr-FR"), icelandic))
        val voice = InputMethodInfo(InputMethodInfo("a.voice", "Ime", "Voice", null), listOf(subtype("voice", "de-DE")))
        val other = InputMethodInfo(InputMethodInfo("b.keyboard", "Ime", "Other", null), listOf(subtype("keyboard", "de-DE")))
        val imm = Shadow.extract<ShadowInputMethodManager>(app.applicationContext.getSystemService(InputMethodManager::class.java))
        imm.setEnabledInputMethodInfoList(listOf(keyboard, voice, other))
        // The current subtype is what getDefaultInputMethod answers with.
        imm.setCurrentInputMethodSubtype(icelandic)

        val channel = "indo.is/device_configuration"
        assertEquals("is-IS", app.call(channel, "getDefaultInputMethod").value)
        // Enabled methods in list order, keyboard subtypes only: en-US and is-IS from the first,
        // nothing from the voice-only one, de-DE from the last. fr-FR is dropped because it is a
        // voice subtype.
        assertEquals("en-US,is-IS,de-DE", app.call(channel, "getEnabledInputMethods").value)
    }
}
