package dev.privalix.phovue

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** In-memory thumbnails, loaded through the content resolver and keyed by id and modified time. */
class GalleryThumbnails(private val app: PhovueApp) {
    private val cache = object : LruCache<Pair<Long, Long>, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: Pair<Long, Long>, value: Bitmap) = value.byteCount
    }

    fun cached(media: Media): Bitmap? = cache.get(media.id to media.modified)

    // An item that cannot be opened or decoded gives null and is tried again on the next call.
    suspend fun load(media: Media): Bitmap? = cached(media) ?: withContext(Dispatchers.IO) {
        runCatching { app.contentResolver.loadThumbnail(Uri.parse(media.uri), Size(256, 256), null) }
            .getOrNull()?.also { cache.put(media.id to media.modified, it) }
    }

    fun clear() = cache.evictAll()
}
