// Stand-in for Flutter's embedding, the host that loads this code (not served): a call made on a
// method channel, with the members this project reads.
package io.flutter.plugin.common

/**
 * argument reads no JSONObject and gives null for other non-map arguments, where the real
 * MethodCall throws ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The named argument, or null when the arguments are not a map or lack the key. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
