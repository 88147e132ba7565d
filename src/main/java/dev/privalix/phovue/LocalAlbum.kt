/*
 * Holds an album's id, display name and item count.
 */
package dev.privalix.phovue

data class LocalAlbum(val id: String, val name: String, val count: Int)
