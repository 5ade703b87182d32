package network.hone.app.ui.screens

/**
 * Singleton function object that ignores its argument and always returns null.
 */
private object FindMyScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
