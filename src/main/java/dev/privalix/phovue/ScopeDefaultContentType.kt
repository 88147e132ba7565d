package dev.privalix.phovue

/**
 * Lazy-grid default per-item content type: none.
 */
object ScopeDefaultContentType : (Any?) -> Any? {
  /**
   * Returning null gives every item the same content type, so any item's composition can be reused
   * for another.
   */
  override fun invoke(item: Any?): Any? = null
}
