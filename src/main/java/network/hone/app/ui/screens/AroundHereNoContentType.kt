/*
 * Returns null for every item, so all items share one content type.
 */
package network.hone.app.ui.screens

object AroundHereNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
