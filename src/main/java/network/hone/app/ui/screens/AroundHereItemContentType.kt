/*
 * Adapts a per-item content-type function into an index-based one through items[index].
 */
package network.hone.app.ui.screens

internal class AroundHereItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
