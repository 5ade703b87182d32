/*
 * Turns an item-level content-type function into an index-level one; indices outside items throw.
 */
package network.hone.app.ui.screens

class EveryoneSpeciesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
