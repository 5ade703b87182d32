package network.hone.app.ui.screens

/**
 * Returns null for every input, so it never supplies a key.
 */
internal object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
