/*
 * Lets ChannelFlowTransform apply context, buffer capacity and overflow settings to an upstream
 * flow whose values pass through untouched.
 */
package flow.shared

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes the values of the upstream [flow] on to the collector unchanged.
 */
internal class ChannelFlow<T>(
    flow: Flow<T>,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = ChannelFlowTransform.OPTIONAL_CHANNEL,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlowTransform<T, T>(flow, context, capacity, onBufferOverflow) {

    override fun fuseWith(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): ChannelFlow<T> {
        // Fusing builds a new wrapper around the same upstream with the given settings instead of
        // stacking another layer on top.
        return ChannelFlow(flow, context, capacity, onBufferOverflow)
    }

    /**
     * Collecting forwards every upstream value straight into the collector, with no
     * transformation.
     */
    override suspend fun collectValues(collector: FlowCollector<T>) = flow.collect(collector)
}
