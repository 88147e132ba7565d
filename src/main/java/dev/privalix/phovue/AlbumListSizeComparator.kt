package dev.privalix.phovue

// Orders lists by size, largest first.
internal class AlbumListSizeComparator<T> : Comparator<List<T>> {
    override fun compare(a: List<T>, b: List<T>): Int {
        // Swapping the arguments reverses order: sizes 5 and 3 put the 5-list first.
        return compareValues(b.size, a.size)
    }
}
