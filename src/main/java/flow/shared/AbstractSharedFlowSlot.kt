package flow.shared

import kotlin.coroutines.Continuation

/**
 * A slot that SlotAllocator hands out; both calls are made under the allocator's lock.
 */
abstract class AbstractSharedFlowSlot<F> {
    /** Takes this slot for [flow]; false when it is already taken. */
    abstract fun allocate(flow: F): Boolean

    /** Frees this slot and returns the continuations to resume once the lock is released. */
    abstract fun freeLocked(flow: F): Array<Continuation<Unit>?>
}
