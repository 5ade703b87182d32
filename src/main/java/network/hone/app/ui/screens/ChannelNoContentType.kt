package network.hone.app.ui.screens

/**
 * Always returns null, whatever the item, so every item shares one content type.
 */
object ChannelNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
