// Stand-in for Flutter's embedding, the host that loads this code (not served): a named channel
// between the platform and the Dart end of a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * A handler's exception reaches the caller here; the real channel catches it and replies with
     * an error coded "error".
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setPlatformHandler(name, handler)

    /** Calls the Dart end; its reply, if any is wanted, goes to callback. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.sendToDart(name, MethodCall(method, arguments), callback)
}
