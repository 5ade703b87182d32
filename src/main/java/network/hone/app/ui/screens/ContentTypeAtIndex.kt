/*
 * Maps a list index to its item's content type using the given function.
 */
package network.hone.app.ui.screens

internal class ContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
