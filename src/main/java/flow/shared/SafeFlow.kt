/*
 * Wraps a downstream collector so that each emission runs with another context's thread-local
 * state installed. ScopedContinuation resumes the caller's continuation while reporting that other
 * context as its own.
 */
package flow.shared

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import threadcontext.threadContextElements

/**
 * A collector that already emits safely, so asSharedFlow does not wrap it again.
 */
internal abstract class SafeFlow<T> : FlowCollector<T>

/**
 * Emits into [downstream] with the thread context of [context] installed around each emit.
 */
internal class ContextSafeFlow<T>(
    private val downstream: FlowCollector<T>,
    private val context: CoroutineContext
) : SafeFlow<T>() {
    /**
     * Computed once per collector instead of on every emit; it is 0 when context holds no
     * ThreadContextElement.
     */
    private val elementCount = threadContextElements(context)

    override suspend fun emit(value: T) = withScopedCollector(context, value, elementCount) { downstream.emit(it) }
}

/**
 * The continuation that withScopedCollector runs its block with: it resumes [completion] and reports
 * [context] as its own.
 */
internal class ScopedContinuation<T>(
    private val completion: kotlin.coroutines.Continuation<T>,
    override val context: CoroutineContext
) : kotlin.coroutines.Continuation<T> {
    /**
     * Only resumption is forwarded; code running under this continuation sees the given context,
     * not the one that completion carries.
     */
    override fun resumeWith(result: Result<T>) = completion.resumeWith(result)
}
