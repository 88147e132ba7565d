/*
 * Runs the app's indexing end to end in basic and deep modes over the five stub media items. Each
 * test first downloads a model package and may make the activity visible, then schedules an index
 * run. It polls the store's coverage for the active profile until the run finishes. The tests
 * check search results, suggestions, the worker path, pauses caused by heat, checkpoints and
 * exports. Status strings are collected across the whole test, so transient messages can still be
 * asserted after they have been replaced.
 */
package dev.privalix.phovue

import android.Manifest
import android.net.Uri
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Indexing and searching in both modes, through the services, workers and models the app uses. */
@RunWith(RobolectricTestRunner::class)
class IndexingTest {
    private val app = ApplicationProvider.getApplicationContext<PhovueApp>()
    /**
     * A thread-safe list, because the collector adds from the app's scope while the test thread
     * reads.
     */
    private val statuses = CopyOnWriteArrayList<String>()
    private fun id(name: String) = app.media.value.first { it.name == name }.id
    private fun names(hits: List<Hit>) = hits.map { it.media.name }

    @Before fun library() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The collector starts before the scan, so that every later status lands in statuses.
        app.scope.launch { app.indexStatus.collect { statuses += it } }
        app.scan(true)
        // Setup waits until both the store and the published list hold the five scanned items.
        waitUntil { app.store.media().size == 5 && app.media.value.size == 5 }
    }

    private fun download(id: String) {
        app.models.start(id, wifi = false)
        // A download is done only when every spec in the package is verified and the state has
        // left the waiting, downloading and verifying states.
        waitUntil { app.models.packageSpecs(id).all { app.models.verified(it.id) } && app.models.state(id) !in setOf("waiting", "downloading", "verifying") }
    }

    private fun visible() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun deep() {
        download("2B")
        // The false argument selects deep mode; activation must then succeed with the downloaded
        // 2B package.
        app.selectSearchMode(false)
        assertTrue(app.await { app.models.activate("2B") })
    }

    @Test fun basicIndexingInTheServiceLetsAColourFindItsPicture() {
        download("EG2")
        visible()
        app.scheduleIndex()
        // The default scope is the recent year's photos, so the video waits.
        waitUntil(90) { app.store.coverage(app.visual.profile) == 4 && !app.indexing.value }
        assertEquals(app.getString(R.string.index_complete, 4), app.indexStatus.value)
        // Five media exist, and four of them are covered once the run finishes.
        assertEquals(IndexSummary(5, 4), app.indexSummary.value)
        assertEquals("sunset.png", names(app.await { app.visual.search(Query.parse("orange sunset")) }).first())
        assertEquals("park.png", names(app.await { app.visual.search(Query.parse("green park", video = false)) }).first())
        // Suggestions are refreshed on each poll until some appear.
        waitUntil { app.suggestions.refresh(); app.suggestions.items.value.isNotEmpty() }
        assertTrue(app.suggestions.items.value.any { it.prompt.key == "sunset" && it.mediaId == id("sunset.png") })
        // The search's engine process is let go once it has been idle with resources short.
        app.await { app.visual.search(Query.parse("blue")) }
        // The device's memory is set to 1 GiB so that resources count as short, after a search has
        // just used the engine.
        Device.memory(app, 1L shl 30)
        waitUntil(20) { app.inference.processId == 0 }
    }

    @Test fun onADeviceForTheAcceleratedModelTheBasicModelsVectorsKeepTheirOwnProfile() {
        // This chip model and the two empty library files make the device qualify for the
        // accelerated model.
        ShadowBuild.setSystemOnChipModel("SM8750")
        app.applicationInfo.nativeLibraryDir = app.getDir("lib", 0).path
        listOf("libLiteRtDispatch_Qualcomm.so", "libQnnHtp.so").forEach { File(app.applicationInfo.nativeLibraryDir, it).createNewFile() }
        download("EG2")
        app.scheduleIndex(setOf(id("park.png")))
        waitUntil(60) { app.store.coverage(app.visual.profile) == 1 && !app.indexing.value }
        // Once the accelerated model is there, its search finds none of the basic model's vectors.
        download("EG2-NPU")
        // The accelerated profile starts with zero coverage even though one item was indexed under
        // the basic model.
        assertEquals(0, app.store.coverage(app.visual.profile))
    }

    @Test fun withTheAppInTheBackgroundIndexingRunsInTheWorker() {
        download("EG2")
        app.scheduleIndex(setOf(id("park.png")))
        // The index run is unique work named "index"; its single entry succeeding shows the worker
        // did the run.
        waitUntil(60) { WorkManager.getInstance(app).getWorkInfosForUniqueWork("index").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(1, app.store.coverage(app.visual.profile))
    }

    @Test fun aRunStoppedByHeatWaitsForTheDeviceToCoolThenResumes() {
        download("EG2")
        visible()
        Device.heat(app, PowerManager.THERMAL_STATUS_SEVERE)
        app.scheduleIndex(setOf(id("beach.png")))
        // The cooling status may be replaced quickly, so the test looks for it in the collected
        // history.
        waitUntil { app.getString(R.string.index_cooling) in statuses }
        // Nothing is indexed while the heat status is severe.
        assertEquals(0, app.store.coverage(app.visual.profile))
        Device.heat(app, PowerManager.THERMAL_STATUS_NONE)
        waitUntil(60) { app.store.coverage(app.visual.profile) == 1 && !app.indexing.value }
        // The resume message appears once the heat status returns to none.
        assertTrue(app.getString(R.string.index_cooled_resume) in statuses)
    }

    @Test fun deepIndexingDescribesEachItemAndSearchFusesWordsAndMeaning() {
        deep()
        visible()
        val photos = listOf("sunset.png", "park.png", "document.png").map(::id).toSet()
        app.scheduleIndex(photos)
        // Three photos are scheduled, and the run ends with three covered under the 2B profile.
        waitUntil(90) { app.store.coverage("2B") == 3 && !app.indexing.value }
        // The engine's process ends between runs; the next run binds a new one.
        app.inference.stop()
        app.scheduleIndex(setOf(id("beach.png")))
        waitUntil(60) { app.store.coverage("2B") == 4 && !app.indexing.value }
        // The stored details are a JSON array whose first entry's raw text describes the sunset.
        assertTrue(JSONArray(app.store.details(id("sunset.png"))).getJSONObject(0).getString("raw").contains("sunset"))
        assertEquals("sunset.png", names(app.store.search(Query.parse("sunset"), "2B", app.embedding)).first())
        // No word matches "sunsets"; the text embedding still finds the sunset.
        assertEquals("sunset.png", names(app.store.search(Query.parse("sunsets"), "2B", app.embedding)).first())
        // The estimate is asked for every media id under the current engine backend.
        val estimate = app.store.indexEstimate("2B", app.engineBackend.value, app.media.value.map { it.id }.toSet())
        // Remaining units, samples and a present seconds value are what this data is expected to
        // give.
        assertEquals(2L, estimate.remainingUnits)
        assertEquals(4, estimate.samples)
        assertTrue(estimate.seconds != null)
        waitUntil { app.suggestions.refresh(); app.suggestions.items.value.isNotEmpty() }
        // Suggestions only point at the four items that were indexed.
        assertTrue(app.suggestions.items.value.all { suggestion -> suggestion.mediaId in photos + id("beach.png") })
    }

    @Test fun aBlockedResourceReadingPausesDeepIndexing() {
        deep()
        visible()
        val photos = listOf("sunset.png", "park.png", "beach.png").map(::id).toSet()
        app.scheduleIndex(photos)
        // The test waits until exactly one item is indexed before heat is raised.
        waitUntil(60) { app.store.coverage("2B") == 1 }
        Device.heat(app, PowerManager.THERMAL_STATUS_MODERATE)
        waitUntil(30) { !app.indexing.value }
        assertEquals(app.getString(R.string.resource_guard_pause), app.indexStatus.value)
        // The two items not yet reached remain pending with checkpoint 0.
        assertEquals(2, app.store.pending("2B", photos).count { (_, checkpoint) -> checkpoint == 0L })
    }

    @Test fun aCancelledIndexLeavesItsItemPendingAtItsCheckpoint() {
        deep()
        visible()
        val clip = id("clip.mp4")
        app.scheduleIndex(setOf(clip))
        // Coverage of 1 means the clip already has stored output when the pause arrives.
        waitUntil(60) { app.store.coverage("2B") == 1 }
        app.pauseIndex()
        waitUntil(30) { !app.indexing.value }
        // The clip stays pending at checkpoint 15,000, which is where its next run picks up.
        assertEquals(listOf(clip to 15_000L), app.store.pending("2B", setOf(clip)).map { (item, checkpoint) -> item.id to checkpoint })
    }

    @Test fun theComparePageAnalysesOneItemWithTheChosenModel() {
        download("2B")
        val clip = app.media.value.first { it.video }
        val revision = app.metadataRevision.value
        // Analysis of one video with the chosen model must raise the metadata revision.
        app.await { analyze(app, "2B", clip) }
        // The compare page reloads its rows on a new revision.
        assertTrue(app.metadataRevision.value > revision)
        // loadRows returns a JSON array of rows; the first one carries the profile and raw output.
        val row = JSONArray(loadRows(clip, app)).getJSONObject(0)
        assertEquals("2B", row.getString("profile"))
        assertTrue(row.getString("raw").contains("purple"))
    }

    @Test fun theAnalysisExportsToADocument() {
        // A row is saved directly, without a model run, so the export has exactly one known
        // analysis to write.
        app.store.save(app.media.value.first(), "2B", 0, 1, """{"caption":"red","ocr_text":"","tags":[]}""", 7)
        val document = File(app.cacheDir, "export.json")
        app.await { writeExport(app, Uri.fromFile(document), app) }
        val row = JSONArray(document.readText()).getJSONObject(0)
        assertEquals("2B", row.getString("profile"))
        // The export records the spec's revision beside the profile.
        assertEquals(app.models.specs.first { it.id == "2B" }.revision, row.getString("revision"))
    }
}
