/*
 * Hands out reusable slots from an array that is created lazily and doubles once every slot is
 * allocated, with all bookkeeping guarded by a lock on the allocator. Acquisition scans
 * round-robin from nextIndex until a slot's allocate accepts this allocator. Freeing lowers the
 * count and then resumes the returned continuations outside the lock.
 */
package flow.shared

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

abstract class SlotAllocator<S : AbstractSharedFlowSlot<*>> {

    protected var slots: Array<S?>? = null
        private set

    private var allocated = 0

    private var nextIndex = 0

    protected abstract fun createSlot(): S

    protected abstract fun createSlotArray(size: Int): Array<S?>

    @Suppress("UNCHECKED_CAST")
    protected fun acquireSlot(): S {
        return synchronized(this) {
            val curSlots = when (val current = slots) {
                null -> createSlotArray(2).also { slots = it }
                else -> if (allocated >= current.size) {
                    // For example, with 2 of 2 slots taken the array grows to size 4, and the new
                    // entries stay null until the scan creates them.
                    current.copyOf(current.size * 2).also { slots = it }
                } else {
                    current
                }
            }
            var index = nextIndex
            var candidate: S
            do {
                candidate = curSlots[index] ?: createSlot().also { curSlots[index] = it }
                index++
                if (index >= curSlots.size) index = 0
            } while (!(candidate as AbstractSharedFlowSlot<Any>).allocate(this))
            nextIndex = index
            allocated++
            candidate
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun freeSlot(slot: S) {
        val toResume: Array<Continuation<Unit>?>
        synchronized(this) {
            allocated--
            if (allocated == 0) nextIndex = 0
            toResume = (slot as AbstractSharedFlowSlot<Any>).freeLocked(this)
        }
        // Resuming after leaving synchronized means woken continuations never run while the lock
        // is held.
        for (continuation in toResume) {
            continuation?.resume(Unit)
        }
    }
}
