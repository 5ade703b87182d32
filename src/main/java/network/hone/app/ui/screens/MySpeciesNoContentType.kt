/*
 * A content-type function that ignores its argument and always returns null.
 */
package network.hone.app.ui.screens

internal object MySpeciesNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
