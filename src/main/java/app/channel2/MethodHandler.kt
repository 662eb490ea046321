/*
 * Contract for one channel's handler: it is called in a coroutine for each incoming call, answers
 * through result, and channelName names the channel it serves.
 */
package app.channel2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Implementations here answer through result and return Unit.
 */
interface MethodHandler {
    suspend fun handleCall(call: MethodCall, result: MethodChannel.Result)

    val channelName: String
}
