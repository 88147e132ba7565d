/*
 * Maps an index to the key computed for that index's item.
 */
package dev.privalix.phovue

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: MutableList<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
