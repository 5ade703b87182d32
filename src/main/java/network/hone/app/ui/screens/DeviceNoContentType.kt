package network.hone.app.ui.screens

/**
 * Always returns null, whatever the item, so no identity is derived.
 */
object DeviceNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
