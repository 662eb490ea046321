/*
 * Wraps flow collectors in a ContextSafeFlow bound to a given context, and runs suspend blocks
 * with a context's thread-context elements installed while they start.
 */
package flow.shared

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector
import threadcontext.restoreThreadContext
import threadcontext.threadContextElements
import threadcontext.updateThreadContext

public fun <T> FlowCollector<T>.asSharedFlow(context: CoroutineContext): FlowCollector<T> = asSafeFlow(context)

/**
 * A collector that is already a SafeFlow is returned unchanged.
 */
private fun <T> FlowCollector<T>.asSafeFlow(context: CoroutineContext): FlowCollector<T> =
    if (this !is SafeFlow<*>) ContextSafeFlow(this, context) else this

// Runs [block] in the caller's continuation with the thread context of [context] installed
public suspend fun <T, V> withScopedCollector(
    context: CoroutineContext,
    value: V,
    countOrElement: Any? = threadContextElements(context),
    block: suspend (V) -> T,
): T = suspendCoroutineUninterceptedOrReturn { continuation ->
    val oldState = updateThreadContext(context, countOrElement)
    try {
        val scopedContinuation = ScopedContinuation(continuation, context)
        block.startCoroutineUninterceptedOrReturn(value, scopedContinuation)
    } finally {
        // Restoring in finally reverts the thread context whether block returns, throws or
        // suspends on its first run.
        restoreThreadContext(context, oldState)
    }
}
