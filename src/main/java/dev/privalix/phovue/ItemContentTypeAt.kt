package dev.privalix.phovue

internal class ItemContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: MutableList<Any>,
) : Function1<Int, Any?> {
    /**
     * Holds the list itself, so later additions or removals are seen on each call.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
