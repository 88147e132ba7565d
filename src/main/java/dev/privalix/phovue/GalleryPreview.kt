/*
 * Saves a snapshot of the gallery as JSON in the app's cache directory and loads it back. write
 * stores the first 90 media plus album summaries built from the whole list, going through
 * AtomicFile. read rebuilds both lists, or returns null. clear deletes the file. All three are
 * synchronized on the object, so calls never interleave.
 */
package dev.privalix.phovue

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal object GalleryPreview {
    private fun file(context: Context) = File(context.cacheDir, "gallery-preview.json")

    private fun mediaJson(media: Media) = JSONObject()
        .put("id", media.id).put("uri", media.uri).put("name", media.name).put("album", media.album)
        .put("date", media.date).put("modified", media.modified).put("video", media.video)
        .put("duration", media.duration).put("width", media.width).put("height", media.height)
        .put("bucket", media.bucketId)

    /**
     * isNull is true for a missing or null bucket, so media saved without a bucket read back with
     * bucketId null.
     */
    private fun media(j: JSONObject) = Media(
        j.getLong("id"), j.getString("uri"), j.getString("name"), j.getString("album"),
        j.getLong("date"), j.getLong("modified"), j.getBoolean("video"), j.getLong("duration"),
        j.getInt("width"), j.getInt("height"), bucketId = j.takeUnless { it.isNull("bucket") }
            ?.getString("bucket"),
    )

    /**
     * Groups media by bucket id, or by album name when there is no bucket, and keeps the list
     * order. The first item of each group supplies the name and the cover, so three items in
     * bucket b give one album with count 3.
     */
    fun albums(items: List<Media>): List<CachedAlbum> = items
        .groupBy { it.bucketId ?: it.album }
        .map { (key, value) -> CachedAlbum(key, value.first().album, value.size, value.first()) }

    @Synchronized fun write(context: Context, items: List<Media>) {
        val payload = JSONObject()
            .put("items", JSONArray(items.take(90).map(::mediaJson)))
            .put("albums", JSONArray(albums(items).map {
                JSONObject().put("key", it.key).put("name", it.name).put("count", it.count)
                    .put("cover", mediaJson(it.cover))
            }))
        val target = AtomicFile(file(context))
        val out = target.startWrite()
        try { out.write(payload.toString().toByteArray()); target.finishWrite(out) } catch (problem: Exception) {
            target.failWrite(out); throw problem
        }
    }

    @Synchronized fun read(context: Context): Pair<List<Media>, List<CachedAlbum>>? = runCatching {
        val target = file(context)
        // A missing file, or one larger than ResourceBudget.MIB, returns null without parsing. A
        // parse error or a missing key also ends in null through runCatching.
        if (!target.isFile || target.length() > ResourceBudget.MIB) return null
        JSONObject(target.readText()).let { root ->
            val items = root.getJSONArray("items")
            val covers = root.getJSONArray("albums")
            (0 until items.length()).map { media(items.getJSONObject(it)) } to
                (0 until covers.length()).map {
                    covers.getJSONObject(it).run {
                        CachedAlbum(getString("key"), getString("name"), getInt("count"),
                            media(getJSONObject("cover")))
                    }
                }
        }
    }.getOrNull()

    @Synchronized fun clear(context: Context) { AtomicFile(file(context)).delete() }
}
