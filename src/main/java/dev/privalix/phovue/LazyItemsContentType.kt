/*
 * Adapts a per-item content-type function to the index-based form by looking the item up.
 */
package dev.privalix.phovue

class LazyItemsContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
