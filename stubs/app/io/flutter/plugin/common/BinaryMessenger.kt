// Stand-in for Flutter's embedding, the host that loads this code (not served): carries method calls
// between the platform's channels and the Dart end. The Dart end is what a host (the start example,
// the tests) uses in place of the Flutter app: it calls a platform channel and answers the
// platform's calls.
package io.flutter.plugin.common

class BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Any?>()

    internal fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    internal fun sendToDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val handler = dartHandlers[channel] ?: return result?.notImplemented() ?: Unit
        // Answers at once, uncoded and only with success; real replies come later, through a codec
        // that rejects unencodable types.
        val reply = handler(call)
        result?.success(reply)
    }

    /** The Dart end: answers the platform's calls on [channel] with what [handler] returns. */
    fun setDartHandler(channel: String, handler: (MethodCall) -> Any?) {
        dartHandlers[channel] = handler
    }

    /** The Dart end: calls [method] on the platform's [channel]; the reply goes to [result]. */
    fun invokePlatform(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = platformHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
