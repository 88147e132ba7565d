/*
 * Holds device memory, storage and architecture figures, plus an installed set that defaults to
 * empty.
 */
package dev.privalix.phovue

data class Resources(
    val total: Long,
    val available: Long,
    val storage: Long,
    val arm64: Boolean,
    val installed: Set<String> = emptySet(),
)
