/*
 * Robolectric tests of the app's Store. Each test syncs Media rows built by item(), attaches
 * analyses, visual vectors, metadata or albums under profile ids such as "4B", "2B" and "EG2", and
 * asserts on what the store reads back. Item n is dated n * 1000, so date filters and newest-first
 * order can be traced by hand.
 */
package dev.privalix.phovue

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = ApplicationProvider.getApplicationContext<PhovueApp>()
    private val store = app.store
    /**
     * Raising modified above its default of 1 is how the tests present a changed file to sync.
     */
    private fun item(id: Long, date: Long = id * 1000, modified: Long = 1) =
        Media(id, "content://media/external/images/media/$id", "$id.jpg", "Camera", date, modified, false, 0, 640, 480, "image/jpeg")
    private fun analysis(caption: String, tags: String = "[]") = """{"caption":"$caption","ocr_text":"","tags":$tags,"scene_type":"outdoor"}"""
    private fun metadata(make: String) = OriginalMetadata(mapOf("device_make" to make, "pixel_width" to 640), mapOf("device_make" to "present", "lens_model" to "missing"), mapOf("device_make" to "EXIF"), "v2:1", true)
    /**
     * A 768-float vector that is zero except at the given indices; unit(0 to 0.6f, 1 to 0.8f) has
     * length sqrt(0.36 + 0.64) = 1, as the other calls here do.
     */
    private fun unit(vararg nonZero: Pair<Int, Float>) = FloatArray(768).also { v -> nonZero.forEach { (i, x) -> v[i] = x } }

    @Test fun syncInsertsChangesHidesAndRemoves() {
        store.sync(listOf(item(1), item(2)))
        store.save(item(1), "4B", 0, 1, analysis("red car"), 5)
        store.sync(listOf(item(1, modified = 2), item(2)), null, true)
        assertEquals("a changed file drops its analysis", 0, store.coverage("4B"))
        // Item 1 is absent from this sync, so media() omits it while media(true) still lists it
        // after item 2 (date 2000 before 1000). A later sync with both items brings it back, and a
        // plain sync without it then removes it even from media(true).
        store.sync(listOf(item(2)), emptySet(), true)
        assertEquals(listOf(2L), store.media().map { it.id })
        assertEquals(listOf(2L, 1L), store.media(true).map { it.id })
        store.sync(listOf(item(1, modified = 2), item(2)))
        assertEquals(listOf(2L, 1L), store.media().map { it.id })
        store.sync(listOf(item(2)))
        assertEquals(listOf(2L), store.media(true).map { it.id })
    }

    @Test fun fullTextFindsLatinAndHanWordsWithinFiltersAndDates() {
        store.sync(listOf(item(1), item(2), item(3)))
        store.save(item(1), "4B", 0, 1, analysis("A red car on the street", """["car"]"""), 5)
        store.save(item(2), "4B", 0, 1, analysis("北京的猫"), 5)
        store.save(item(3), "4B", 0, 1, analysis("Red flowers"), 5)
        store.saveMetadata(item(1), metadata("Canon"))
        store.saveMetadata(item(3), metadata("Xiaomi"))
        assertEquals(setOf(1L, 3L), store.search(Query("red"), "4B").map { it.media.id }.toSet())
        assertEquals(listOf(2L), store.search(Query("猫"), "4B").map { it.media.id })
        // Only item 3 (date 3000) lies after 2500, and only item 1 (date 1000) lies before 1001.
        assertEquals(listOf(3L), store.search(Query("red", from = 2500), "4B").map { it.media.id })
        assertEquals(listOf(1L), store.search(Query("red", until = 1001), "4B").map { it.media.id })
        assertEquals(listOf(3L), store.search(Query("red", metadata = MetadataFilter(make = "xiao")), "4B").map { it.media.id })
        // Profile "2B" holds no analyses, so a word finds nothing there, yet an empty query still
        // lists every synced item, newest first.
        assertEquals(emptyList<Hit>(), store.search(Query("red"), "2B"))
        assertEquals(listOf(3L, 2L, 1L), store.search(Query(""), "2B").map { it.media.id })
        assertEquals(listOf("car" to 1L), store.suggestionTags("4B"))
    }

    @Test fun visualVectorsRankByCosine() {
        store.sync(listOf(item(1), item(2), item(3)))
        store.saveVisual(item(1), "EG2", 0, 1, unit(0 to 1f))
        store.saveVisual(item(2), "EG2", 0, 1, unit(0 to 0.6f, 1 to 0.8f))
        store.saveVisual(item(3), "EG2", 0, 1, unit(1 to 1f))
        // Against unit(1 to 1f) the cosines are 1.0 for item 3, 0.8 for item 2 and 0 for item 1,
        // giving 3, 2, 1; the date window 1500 to 2500 keeps only item 2.
        assertEquals(listOf(3L, 2L, 1L), store.searchVisual(Query(""), "EG2", unit(1 to 1f)).map { it.media.id })
        assertEquals(listOf(2L), store.searchVisual(Query("", from = 1500, until = 2500), "EG2", unit(1 to 1f)).map { it.media.id })
        val (best, similarity) = store.suggestionEvidence("EG2", unit(0 to 1f))!!
        assertEquals(1L, best)
        assertEquals(1.0, similarity, 1e-6)
        assertThrows(IllegalArgumentException::class.java) { store.saveVisual(item(1), "EG2", 0, 1, FloatArray(767)) }
    }

    @Test fun albumNamesAreUniqueWithoutCaseAndKeepMembers() {
        store.sync(listOf(item(1), item(2)))
        val trip = store.createAlbum(" Trip ")
        // " Trip " and "trip" must collide, so the expected rule both trims names and ignores
        // case; renaming onto another album's name fails the same way.
        assertThrows(Exception::class.java) { store.createAlbum("trip") }
        val other = store.createAlbum("Other")
        assertThrows(Exception::class.java) { store.renameAlbum(other, "TRIP") }
        store.renameAlbum(trip, "Lisbon")
        store.addAlbumMembers(trip, setOf(1, 2))
        store.removeAlbumMembers(trip, setOf(2))
        // Sorting by name length puts "Other" (5) before "Lisbon" (6). Lisbon keeps one member
        // after item 2 is removed, and drops to 0 once a sync loses item 1.
        assertEquals(listOf(LocalAlbum(other, "Other", 0), LocalAlbum(trip, "Lisbon", 1)), store.localAlbums().sortedBy { it.name.length })
        assertEquals(listOf(1L), store.albumMembers(trip).map { it.id })
        store.sync(listOf(item(2)))
        assertEquals(0, store.localAlbums().first { it.id == trip }.count)
    }

    @Test fun metadataReadsBackWithStatusAndDropsMismatchedAnalyses() {
        store.sync(listOf(item(1)))
        store.enqueue("4B")
        store.save(item(1), "4B", 0, 1, analysis("red car"), 5, signature = "old-frame")
        store.setPlaceLabel(1, " Lisbon ")
        // The analysis was saved with signature "old-frame" and this call passes "new-frame", so
        // the analysis is dropped: coverage falls to 0 and the queued item 1 is pending again.
        store.saveMetadata(item(1), metadata("Canon"), mapOf(0L to "new-frame"))
        val row = store.originalMetadata(1)!!
        assertEquals("Canon", row.getString("device_make"))
        assertEquals("Lisbon", row.getString("user_place_label"))
        assertEquals("present", JSONObject(row.getString("field_status")).getString("user_place_label"))
        assertEquals("missing", JSONObject(row.getString("field_status")).getString("lens_model"))
        assertEquals(0, store.coverage("4B"))
        assertEquals(listOf(1L), store.pending("4B").map { it.first.id })
        assertNull(store.originalMetadata(2))
    }

    @Test fun aChangedModelRevisionArchivesItsResultsOnStart() {
        store.sync(listOf(item(1)))
        store.save(item(1), "4B", 0, 1, analysis("red car"), 5)
        // Reopening a Store after the revision changed should archive the old results under the
        // profile id, "@" and the first 12 characters of the revision: "0123456789abcdef" gives
        // "4B@0123456789ab".
        store.sql("UPDATE profiles SET revision='0123456789abcdef' WHERE id='4B'")
        val reopened = Store(app)
        assertEquals("4B@0123456789ab", JSONArray(reopened.details(1)).getJSONObject(0).getString("profile"))
        assertEquals(0, reopened.coverage("4B"))
    }

    @Test fun aFailingStatementRollsTheTransactionBack() {
        store.sync(listOf(item(1)))
        // Item 9 was never synced, so this write fails. The later count of 0 rows for it shows
        // nothing of the failed call was kept, and the store still accepts work.
        assertThrows(Exception::class.java) { store.saveVisual(item(9), "EG2", 0, 1, unit(0 to 1f)) }
        assertThrows(Exception::class.java) { store.sql("SELECT nothing FROM nowhere") }
        store.saveVisual(item(1), "EG2", 0, 1, unit(0 to 1f))
        assertEquals(1, store.coverage("EG2"))
        assertTrue(store.sql("SELECT count(*) AS n FROM analysis WHERE media_id=9").getJSONObject(0).getString("n") == "0")
    }

    @Test fun smartAlbumsGroupAnalysedItemsByScene() {
        store.sync(listOf(item(1), item(2), item(3)))
        store.save(item(1), "4B", 0, 1, analysis("A dog in the park"), 5)
        store.save(item(2), "4B", 0, 1, analysis("A receipt with a price"), 5)
        store.save(item(3), "2B", 0, 1, analysis("A cat"), 5)
        store.setSmartCategories(2, setOf("work"))
        // Item 3 is analysed only under "2B", so it is left out of the "4B" albums. Item 1 falls
        // in travel and pets from its caption, and item 2 falls in work through
        // setSmartCategories.
        val albums = loadAlbums(app, "4B").associate { it.label to it.media.map(Media::id) }
        assertEquals(mapOf(R.string.travel to listOf(1L), R.string.pets to listOf(1L), R.string.work to listOf(2L)), albums)
    }
}
