package network.hone.app.ui.screens

// Default item key for lazy lists: none.
object ItemsNullKey : (Any?) -> Nothing? {
    /**
     * Always null, so a lazy list keys each item by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
