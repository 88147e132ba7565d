/*
 * Holds one album's cached summary: lookup key, name, item count and cover media.
 */
package dev.privalix.phovue

data class CachedAlbum(
    val key: String,
    val name: String,
    val count: Int,
    val cover: Media,
)
