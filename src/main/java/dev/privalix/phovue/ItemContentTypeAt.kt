/*
 * Maps an index to the content type of the item stored there.
 */
package dev.privalix.phovue

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: MutableList<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
