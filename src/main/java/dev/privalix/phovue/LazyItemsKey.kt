/*
 * Adapts a per-item key function to the index-based form by looking the item up.
 */
package dev.privalix.phovue

class LazyItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
