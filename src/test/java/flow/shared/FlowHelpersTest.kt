/*
 * Exercises three shared-flow helpers from the outside: ChannelFlow's fusion with flowOn and
 * buffer, the thread-context wrapping behind asSharedFlow, and SlotAllocator's growth and reuse.
 * For the last it uses a minimal slot, which records only whether it is taken and one waiter to
 * hand back when freed.
 */
package flow.shared

import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowHelpersTest {

    @Test
    fun channelFlowPassesValuesThroughAndFusesWithFlowOnAndBuffer() = runBlocking {
        // With nothing fused in, values pass through unchanged and in order.
        assertEquals(listOf(1, 2, 3), ChannelFlow(flowOf(1, 2, 3)).toList())

        Executors.newSingleThreadExecutor { Thread(it, "upstream") }.asCoroutineDispatcher().use { upstream ->
            val fused = ChannelFlow(flow { emit(Thread.currentThread().name.substringBefore(" @")) }).flowOn(upstream).buffer(4)
            // Both operators were folded into the same flow type instead of wrapping it.
            assertTrue(fused is ChannelFlow<*>)
            assertEquals(listOf("upstream"), fused.toList())
        }
    }

    @Test
    fun contextSafeFlowEmitsWithTheThreadContextInstalledAndRestoresIt() = runBlocking {
        val local = ThreadLocal<String>()
        val seen = mutableListOf<String?>()
        // The element sets local to "scope" only while a value is being emitted.
        val shared = FlowCollector<String> { seen += "$it in ${local.get()}" }.asSharedFlow(local.asContextElement("scope"))
        shared.emit("a")
        assertEquals(listOf("a in scope"), seen)
        // Back on the test thread after emit, local has its earlier null value again.
        assertNull(local.get())
        // A flow that is already a SafeFlow comes back as itself, even with an empty context.
        assertSame(shared, shared.asSharedFlow(EmptyCoroutineContext))
    }

    private class Slot : AbstractSharedFlowSlot<Any>() {
        var taken = false
        var waiter: Continuation<Unit>? = null

        override fun allocate(flow: Any): Boolean {
            if (taken) return false
            taken = true
            return true
        }

        /**
         * Hands back the waiter, or a single null entry when none was set.
         */
        override fun freeLocked(flow: Any): Array<Continuation<Unit>?> {
            taken = false
            return arrayOf(waiter)
        }
    }

    private class Allocator : SlotAllocator<Slot>() {
        override fun createSlot() = Slot()
        override fun createSlotArray(size: Int) = arrayOfNulls<Slot>(size)
        fun acquire() = acquireSlot()
        fun free(slot: Slot) = freeSlot(slot)
        /**
         * slots!! throws until the first acquire has created the array.
         */
        val size get() = slots!!.size
    }

    @Test
    fun slotAllocatorGrowsReusesFreedSlotsAndResumesWaiters() {
        val allocator = Allocator()
        val (first, second) = List(2) { allocator.acquire() }
        // The array holds 2 slots after two acquires and 4 after four.
        assertEquals(2, allocator.size)
        val (third, fourth) = List(2) { allocator.acquire() }
        assertEquals(4, allocator.size)
        assertEquals(4, setOf(first, second, third, fourth).size)

        var resumed = false
        // resumed becomes true only if freeing the slot resumes a continuation that freeLocked
        // returned.
        second.waiter = Continuation(EmptyCoroutineContext) { resumed = true }
        allocator.free(second)
        // Checked right after free returns, so the resumption happened inside the free call.
        assertTrue(resumed)
        // The freed slot is handed out again before the array grows, so size stays 4.
        assertSame(second, allocator.acquire())
        assertEquals(4, allocator.size)
    }
}
