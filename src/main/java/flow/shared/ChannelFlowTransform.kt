/*
 * Settings pile up across chained operators. Each fuse returns a new instance that carries the
 * merged context and capacity, and collect builds the real buffer and flowOn chain only once, when
 * the flow is collected. Subclasses implement fuseWith as a copy with the new settings, and
 * collectValues, which emits into whatever collector collect passes it.
 */
package flow.shared

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.internal.FusibleFlow

/**
 * A flow over [flow] that fuses with a following flowOn or buffer into one flow of its own kind
 * through [fuseWith]. Collecting runs [collectValues], in [context] and through a buffer of
 * [capacity] when either is set.
 */
@OptIn(InternalCoroutinesApi::class)
internal abstract class ChannelFlowTransform<S, T>(
    protected val flow: Flow<S>,
    protected val context: CoroutineContext,
    protected val capacity: Int,
    protected val onBufferOverflow: BufferOverflow
) : FusibleFlow<T> {

    protected abstract fun fuseWith(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): ChannelFlowTransform<S, T>

    /**
     * Called either with the downstream collector itself or from inside a flow builder, when a
     * buffer or a context switch has to sit between them.
     */
    protected abstract suspend fun collectValues(collector: FlowCollector<T>)

    // The context given first (upstream) wins; a later optional capacity keeps the earlier buffer.
    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> =
        if (capacity == OPTIONAL_CHANNEL) fuseWith(context + this.context, this.capacity, this.onBufferOverflow)
        else fuseWith(context + this.context, capacity, onBufferOverflow)

    override suspend fun collect(collector: FlowCollector<T>) {
        // Nothing was fused in, so values go straight to the caller's collector in the caller's
        // context, with no channel between them.
        if (context == EmptyCoroutineContext && capacity == OPTIONAL_CHANNEL) return collectValues(collector)
        // The buffer sits right after the producing flow and flowOn is outermost, so the producer
        // runs in context and hands values across a channel. An optional capacity becomes
        // Channel.BUFFERED, for example when only a flowOn was fused.
        flow { collectValues(this) }
            .buffer(if (capacity == OPTIONAL_CHANNEL) Channel.BUFFERED else capacity, onBufferOverflow)
            .flowOn(context)
            .collect(collector)
    }

    companion object {
        /**
         * Capacity that fuse receives when no buffer size was asked for; fuse then keeps the
         * earlier capacity, and collect turns it into the default buffer.
         */
        const val OPTIONAL_CHANNEL = -3
    }
}
