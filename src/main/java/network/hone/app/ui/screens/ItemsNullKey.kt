package network.hone.app.ui.screens

// Default content type for list items: none.
internal object ItemsNullKey : Function1<Any?, Void?> {
  /**
   * Returning null gives every item the same content type.
   */
  override fun invoke(item: Any?): Void? = null
}
