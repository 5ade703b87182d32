/*
 * Turns an item-level key function into an index-level one, reading items[i].
 */
package network.hone.app.ui.screens

class EveryoneSpeciesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
