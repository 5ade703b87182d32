/*
 * Function object that returns null for every item, null included.
 */
package network.hone.app.ui.screens

private object FindMyNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
