package network.hone.app.ui.screens

/**
 * Always returns null, so every item shares one content type.
 */
internal object MineNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
