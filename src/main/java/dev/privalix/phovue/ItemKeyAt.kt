package dev.privalix.phovue

internal class ItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: MutableList<Any>,
) : Function1<Int, Any?> {
    /**
     * Reads the list at call time; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return this.key(this.items[index])
    }
}
