/*
 * Holds one scanned photo or video: its content uri, album, dimensions, timestamps and optional
 * MediaStore details such as mime type, size and generation.
 */
package dev.privalix.phovue

data class Media(
    val id: Long,
    val uri: String,
    val name: String,
    val album: String,
    val date: Long,
    val modified: Long,
    val video: Boolean,
    val duration: Long,
    val width: Int,
    val height: Int,
    val mime: String? = null,
    val bytes: Long? = null,
    val generation: Long? = null,
    val dateSource: String = "media_store_taken",
    val bucketId: String? = null,
    val addedAt: Long? = null,
)
