package network.hone.app.ui.screens

// Default item key and content type for lazy lists: none.
internal object NoKeyOrContentType : (Any?) -> Nothing? {
    /**
     * Always null, so a lazy list keys each item by position and gives every item the same
     * content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
