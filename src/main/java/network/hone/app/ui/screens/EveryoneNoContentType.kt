/*
 * Content-type function that maps every item, whatever its value, to null.
 */
package network.hone.app.ui.screens

object EveryoneNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
