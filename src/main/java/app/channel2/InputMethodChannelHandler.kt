/*
 * Answers two Flutter method-channel calls with keyboard locale strings read from the system
 * InputMethodManager. handleCall picks a private reader by method name, and unknown names get
 * notImplemented. Each reader looks up the manager from the application context. Any exception is
 * caught and returned as an empty string, not an error.
 */
package app.channel2

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.inputmethod.InputMethodManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class InputMethodChannelHandler(private val activity: Activity) : MethodHandler {

    override val channelName: String = "indo.is/device_configuration"

    override suspend fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDefaultInputMethod" -> {
                // Sends null when the manager reports no current subtype, and "" if the lookup
                // throws.
                result.success(getCurrentLocale())
            }
            "getEnabledInputMethods" -> {
                result.success(getEnabledLocales())
            }
            else -> result.notImplemented()
        }
    }

    private fun getCurrentLocale(): String? {
        return try {
            // API 24 and later read the subtype's languageTag; older versions read its locale
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val imm = activity.applicationContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                val currentSubtype = imm.currentInputMethodSubtype
                currentSubtype?.languageTag
            } else {
                val imm = activity.applicationContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                val currentSubtype = imm.currentInputMethodSubtype
                currentSubtype?.locale
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns one flat comma-separated list across all enabled IMEs. For example, an IME with
     * en-US and de-DE plus another with fr-FR gives "en-US,de-DE,fr-FR". Duplicates across IMEs
     * are kept.
     */
    private fun getEnabledLocales(): String {
        return try {
            val inputMethodManager = activity.applicationContext.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            val inputMethods = inputMethodManager.enabledInputMethodList
            val subtypesPerIMEList = mutableListOf<String>()
            for (methodInfo in inputMethods) {
                // Passing true also includes subtypes that are only implicitly enabled.
                val enabledSubtypes = inputMethodManager.getEnabledInputMethodSubtypeList(methodInfo, true)
                // Only keyboard subtypes contribute a locale; others are dropped as empty entries
                val localesList = enabledSubtypes.map { subtype ->
                    if (subtype.mode == "keyboard") {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            subtype.languageTag
                        } else {
                            subtype.locale
                        }
                    } else ""
                }.filter { it.isNotEmpty() }.joinToString(",")
                subtypesPerIMEList.add(localesList)
            }
            // Drops IMEs that gave no keyboard locale, so the joined string never holds empty
            // segments such as ",,".
            subtypesPerIMEList.filter { it.isNotEmpty() }.joinToString(",")
        } catch (e: Exception) {
            ""
        }
    }
}
