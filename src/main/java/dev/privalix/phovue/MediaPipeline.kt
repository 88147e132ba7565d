/*
 * Queries MediaStore for every image and video row on the external volume, newest added first, and
 * turns each row into a Media. Columns are mostly read by position, so the projection order must
 * match the indexes used below. Ids come from the app store's identities when it has one for the
 * uri. The collected list is passed through chronologicalMedia before being returned.
 */
package dev.privalix.phovue

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore

fun scanMedia(context: Context): List<Media> {
    val items = mutableListOf<Media>()
    val store = (context.applicationContext as? PhovueApp)?.store
    // Loaded once before the loop so most rows resolve from this map; it is empty when the
    // application context is not PhovueApp or has no store.
    val knownIdentities = store?.mediaIdentities().orEmpty()
    // Indexes 0 to 11 are fixed; the R-only generation column takes index 12, which shifts bucket
    // id and volume, so those two are looked up by name.
    val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.DURATION,
        MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
    ) + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        arrayOf(MediaStore.MediaColumns.GENERATION_MODIFIED)
    } else emptyArray<String>()) +
        arrayOf(MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.VOLUME_NAME)
    // If the query returns null, no rows are added and chronologicalMedia receives an empty list.
    context.contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        projection,
        "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE},${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})",
        null,
        "${MediaStore.Files.FileColumns.DATE_ADDED} DESC",
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val mediaId = cursor.getLong(0)
            // A null volume falls back to the primary external volume, which is used for both the
            // content uri and bucketId.
            val volume = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.VOLUME_NAME))
                ?: MediaStore.VOLUME_EXTERNAL_PRIMARY
            // The selection admits only image and video rows, so anything not video is treated as
            // an image.
            val video = cursor.getInt(6) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            val uri = ContentUris.withAppendedId(
                if (video) MediaStore.Video.Media.getContentUri(volume)
                else MediaStore.Images.Media.getContentUri(volume),
                mediaId,
            )
            // Prefer a stored identity for this uri, then ask the store, else use the MediaStore id.
            val localIdentity = knownIdentities[uri.toString()]
                ?: store?.mediaIdentity(uri.toString(), mediaId, volume)
                ?: mediaId
            // date uses DATE_TAKEN in milliseconds when positive, otherwise DATE_ADDED seconds
            // times 1000, so added 1,000 gives 1,000,000; dateSource records which source was
            // used. bucketId is prefixed with the volume so equal bucket ids on different volumes
            // stay distinct.
            items += Media(
                id = localIdentity,
                uri = uri.toString(),
                name = cursor.getString(1) ?: context.getString(R.string.unnamed),
                album = cursor.getString(2) ?: context.getString(R.string.other_album),
                date = cursor.getLong(3).takeIf { it > 0 } ?: cursor.getLong(4) * 1_000,
                modified = cursor.getLong(5),
                video = video,
                duration = cursor.getLong(7),
                width = cursor.getInt(8),
                height = cursor.getInt(9),
                mime = cursor.getString(10),
                bytes = if (cursor.isNull(11)) null else cursor.getLong(11),
                generation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !cursor.isNull(12)) cursor.getLong(12) else null,
                dateSource = if (cursor.getLong(3) > 0) "media_store_taken" else "media_store_added_fallback",
                bucketId = "$volume:${cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID))}",
                addedAt = cursor.getLong(4) * 1_000,
            )
        }
    }
    return chronologicalMedia(items)
}
