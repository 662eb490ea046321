/*
 * Keeps one Flutter MethodChannel per handler channel name and runs incoming calls through the
 * handler's suspend handleCall on the main dispatcher. Outgoing sendOnChannel calls wait until
 * PlatformState.state completes, then invoke the method. They do nothing if no channel was
 * registered under that name.
 */
package app.channel2

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MethodChannelManager {

    private var channels = mutableMapOf<String, MethodChannel>()

    fun registerHandler(handler: MethodHandler, binaryMessenger: BinaryMessenger) {
        val channel = MethodChannel(binaryMessenger, handler.channelName).apply {
            setMethodCallHandler { call, result ->
                CoroutineScope(Dispatchers.Main).launch {
                    handler.handleCall(call, result)
                }
            }
        }
        // Registering another handler with the same name replaces the earlier channel in the map.
        channels[handler.channelName] = channel
    }

    fun sendOnChannel(channelName: String, method: String, arguments: Map<String, Any>, result: MethodChannel.Result? = null) {
        CoroutineScope(Dispatchers.Main).launch {
            if (!PlatformState.state.isCompleted) {
                PlatformState.state.await()
            }
            channels[channelName]?.invokeMethod(method, arguments, result)
        }
    }
}
