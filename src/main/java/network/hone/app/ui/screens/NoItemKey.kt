package network.hone.app.ui.screens

/**
 * Key function that returns null for every item it receives.
 */
internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
