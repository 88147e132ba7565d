package dev.privalix.phovue

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Frees the models' memory; released is the note shown so far and set changes it. */
suspend fun releaseMemory(app: PhovueApp, released: Boolean, set: (Boolean) -> Unit) {
    if (released) set(false)
    app.releaseModelMemory()
    set(true)
}

/** Drops the gallery preview, the thumbnails and everything in the cache directory. */
fun clearCache(app: PhovueApp) {
    GalleryPreview.clear(app)
    app.thumbnails.clear()
    app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}

fun loadRows(media: Media?, app: PhovueApp): String = media?.let { app.store.details(it.id) } ?: "[]"

/**
 * Analyses the first frame of one item with model id, as indexing does: the model is activated, the
 * frame is scaled to 640 pixels and described, and the reply is saved under the model's profile.
 */
suspend fun analyze(app: PhovueApp, id: String, media: Media?) = withContext(Dispatchers.IO) {
    val item = media ?: return@withContext
    if (!app.models.activate(id)) return@withContext
    val frame = if (item.video) MediaMetadataRetriever().run {
        try { setDataSource(app, Uri.parse(item.uri)); getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST, 640, 640) } finally { release() }
    } else MediaFingerprint.photo(app, item)
    requireNotNull(frame) { "Unable to decode a representative frame" }
    val file = File(app.cacheDir, "compare.jpg")
    try {
        val fingerprint = MediaFingerprint.digest(frame)
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        frame.recycle()
        val started = SystemClock.elapsedRealtime()
        val raw = app.inference.describe(file.path)
        val json = raw.substring(raw.indexOf('{'), raw.lastIndexOf('}') + 1).also { JSONObject(it) }
        app.store.enqueue(id)
        val end = if (item.video) minOf(15_000L, item.duration.coerceAtLeast(1L)) else 1L
        app.store.save(item, id, 0, end, json, SystemClock.elapsedRealtime() - started, fingerprint, app.engineBackend.value)
        app.metadataRevision.value++
    } finally {
        file.delete()
    }
}
