package dev.privalix.phovue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun loadAlbums(app: PhovueApp): List<LocalAlbum> = app.store.localAlbums()

/**
 * Accessible media grouped by the scene categories of their analysis text for the profile, with the
 * stored corrections applied as loadCorrectSmartSelection does; media without analysis are left
 * out. Largest groups first.
 */
fun loadAlbums(app: PhovueApp, profile: String): List<SmartAlbum> {
    val labels = mapOf("travel" to R.string.travel, "pets" to R.string.pets, "food" to R.string.food, "receipts" to R.string.receipts, "documents" to R.string.documents, "work" to R.string.work, "other" to R.string.other_category)
    val texts = app.store.analysisTexts(profile)
    val overrides = app.store.smartOverrides()
    val media = app.store.media().associateBy { it.id }
    return texts.flatMap { (id, text) ->
        val categories = SceneCategory.classifyAll(text).toMutableSet()
        overrides[id]?.forEach { (category, included) -> if (included) categories.add(category) else categories.remove(category) }
        categories.mapNotNull { category -> media[id]?.let { category to it } }
    }.groupBy({ it.first }, { it.second })
        .map { (category, items) -> SmartAlbum(labels.getValue(category), chronologicalMedia(items)) }
        .sortedWith(compareBy(AlbumListSizeComparator<Media>()) { it.media })
}

suspend fun createAlbum(app: PhovueApp, name: String, open: (String) -> Unit, setCreating: (Boolean) -> Unit, setFailed: (Boolean) -> Unit) {
    // A blank, too long or already used name fails in the store and keeps the dialog open.
    val id = runCatching { withContext(Dispatchers.IO) { app.store.createAlbum(name) } }.getOrElse { setFailed(true); return }
    setCreating(false)
    app.metadataRevision.value++
    open(id)
}

/** Analysis texts of accessible media for one profile, joined per media id; the SQL takes no values. */
fun Store.analysisTexts(profile: String): Map<Long, String> {
    val rows = sql("SELECT a.media_id,a.profile,a.text FROM analysis a JOIN media m ON m.id=a.media_id WHERE m.accessible=1 ORDER BY a.media_id,a.start")
    return (0 until rows.length()).map(rows::getJSONObject).filter { it.getString("profile") == profile }
        .groupBy({ it.getString("media_id").toLong() }, { it.getString("text") })
        .mapValues { it.value.joinToString(" ") }
}

/** Stored smart album corrections: media id to category to included. */
fun Store.smartOverrides(): Map<Long, Map<String, Boolean>> {
    val rows = sql("SELECT media_id,category,included FROM smart_album_overrides")
    return (0 until rows.length()).map(rows::getJSONObject)
        .groupBy({ it.getString("media_id").toLong() }, { it.getString("category") to (it.getString("included") == "1") })
        .mapValues { it.value.toMap() }
}
