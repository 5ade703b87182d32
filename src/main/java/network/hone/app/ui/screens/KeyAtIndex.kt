/*
 * Maps a list index to its item's key using the given function.
 */
package network.hone.app.ui.screens

internal class KeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
