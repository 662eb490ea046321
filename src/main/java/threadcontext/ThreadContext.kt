/*
 * Installs, and later removes, the thread-local state of every ThreadContextElement in a coroutine
 * context. This takes two matching calls: updateThreadContext before code runs on the current
 * thread, and restoreThreadContext afterwards with what the first call returned.
 * threadContextElements supplies the count that lets the first call skip all work.
 */
package threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** Counts the ThreadContextElements in [context]. */
fun threadContextElements(context: CoroutineContext): Any =
    context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

/**
 * Installs each ThreadContextElement of [context] on this thread; returns what restoreThreadContext
 * needs to put the old states back, or null when [countOrElement] says there are none.
 */
@Suppress("UNCHECKED_CAST")
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    // A count of 0 means there is nothing to install. The null returned here also makes
    // restoreThreadContext stop at once, because its safe cast gives null.
    if (countOrElement == 0) return null
    return context.fold(mutableListOf<Pair<ThreadContextElement<Any?>, Any?>>()) { installed, element ->
        if (element is ThreadContextElement<*>) {
            val contextElement = element as ThreadContextElement<Any?>
            // Each element installs its value and returns the thread's previous one, which is kept
            // next to the element that must put it back.
            installed += contextElement to contextElement.updateThreadContext(context)
        }
        installed
    }
}

/** Puts back, last installed first, the states that updateThreadContext returned. */
@Suppress("UNCHECKED_CAST")
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    val installed = oldState as? List<Pair<ThreadContextElement<Any?>, Any?>> ?: return
    // Reverse order unwinds nesting. Say A, then B, set the same ThreadLocal from x to a to b:
    // restoring B gives a, then restoring A gives x. In forward order the thread would be left
    // with a.
    installed.asReversed().forEach { (element, state) -> element.restoreThreadContext(context, state) }
}
