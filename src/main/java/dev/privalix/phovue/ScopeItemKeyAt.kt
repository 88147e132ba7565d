package dev.privalix.phovue

/**
 * Lazy-grid per-index key: the key of the item at that index.
 */
class ScopeItemKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * index must lie within items, otherwise it throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
