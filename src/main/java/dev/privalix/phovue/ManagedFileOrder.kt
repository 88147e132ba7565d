package dev.privalix.phovue

import java.io.File
import java.util.Comparator

// Sorts managed-files.json after all other files.
private class ManagedFileOrder : Comparator<File> {
    /**
     * Other names compare equal, so a stable sort keeps their relative order.
     */
    override fun compare(a: File, b: File) = compareValues(a.name == "managed-files.json", b.name == "managed-files.json")
}
