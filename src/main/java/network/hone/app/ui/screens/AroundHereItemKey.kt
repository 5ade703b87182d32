/*
 * Wraps a per-item key function so it can be called with an index instead.
 */
package network.hone.app.ui.screens

internal class AroundHereItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? = key.invoke(items[index])
    }
