/*
 * Starts MainActivity against the stubbed media store and checks that the scan copies the items
 * into the app's store. The tests check the published list, album counts and the index summary,
 * and that each item's original metadata, including a QuickTime movie's key, is read later.
 * Without media permission the library is emptied and not marked ready. A file removed from the
 * store leaves the active list on the next scan.
 */
package dev.privalix.phovue

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaStoreStub

/** The start: the app scans the device's media store into its own store and publishes it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = ApplicationProvider.getApplicationContext<PhovueApp>()
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test fun startingScansTheLibraryIntoTheStore() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        start()
        waitUntil { app.message.value == app.getString(R.string.media_scanned, 5) }
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), app.media.value.map { it.id })
        // Albums are listed with their counts.
        assertEquals(listOf("Camera" to 3, "Travel" to 1, "Screenshots" to 1), app.albumSnapshot.value.map { it.name to it.count })
        assertEquals(app.media.value, app.store.media())
        // The last item is the 20-second MP4 video.
        assertTrue(app.media.value.last().let { it.video && it.duration == 20_000L && it.mime == "video/mp4" })
        // All five items are present, and none is indexed yet.
        assertEquals(IndexSummary(5, 0), app.indexSummary.value)
        // Original metadata arrives after the scan, so the test waits for it.
        waitUntil { app.store.originalMetadata(4) != null }
        // The width is stored as the string "240".
        assertEquals("240", app.store.originalMetadata(4)!!.getString("pixel_width"))
    }

    @Test fun aQuickTimeMoviesKeysFillItsOriginalDetails() {
        fun int(value: Int) = ByteBuffer.allocate(4).putInt(value).array()
        // Each atom is a 4-byte big-endian size, counting its 8-byte header, followed by a
        // 4-character type and its body parts.
        fun atom(type: String, vararg body: ByteArray) = body.fold(int(8 + body.sumOf { it.size }) + type.toByteArray(Charsets.ISO_8859_1)) { atom, part -> atom + part }
        // The movie's meta atom sits in moov and holds its children directly, with no version and flags.
        val key = "com.apple.quicktime.make".toByteArray()
        // The hdlr names mdta, keys holds one entry for the make key, and ilst's item with index 1
        // holds a data atom with the value Apple.
        val meta = atom("meta", atom("hdlr", ByteArray(8), "mdta".toByteArray(), ByteArray(13)), atom("keys", int(0), int(1), int(8 + key.size), "mdta".toByteArray(), key),
            atom("ilst", atom("\u0000\u0000\u0000\u0001", atom("data", int(1), int(0), "Apple".toByteArray()))))
        // An ftyp of "qt  " followed by a moov holding the meta atom.
        val movie = File.createTempFile("trip", ".mov").apply { deleteOnExit(); writeBytes(atom("ftyp", "qt  ".toByteArray(), int(0)) + atom("moov", meta)) }
        // Id 6 is a 3-second movie whose thumbnail image is a sample PNG.
        ShadowPhovueApp.media.add(MediaStoreStub.Item(6, movie, "Camera", System.currentTimeMillis(), 3_000, File("stubs/media/samples/clip.png")))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        start()
        waitUntil { app.store.originalMetadata(6)?.optString("device_make") == "Apple" }
    }

    @Test fun withoutMediaAccessTheLibraryIsClearedAndTheAppSaysSo() {
        start()
        waitUntil { app.message.value == app.getString(R.string.media_permission) }
        assertEquals(emptyList<Media>(), app.media.value)
        assertEquals(emptyList<Media>(), app.store.media())
        // The catalog stays not ready when media access is refused.
        assertEquals(false, app.catalogReady.value)
    }

    @Test fun aRemovedFileLeavesTheLibraryOnTheNextScan() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        start()
        waitUntil { app.media.value.size == 5 }
        // Removing id 2 from the media store triggers a rescan without another start.
        ShadowPhovueApp.media.remove(2)
        waitUntil { app.media.value.size == 4 && app.store.media().size == 4 }
        assertEquals(listOf(1L, 3L, 4L, 5L), app.store.media().map { it.id })
        // With true, the store still lists the removed id 2.
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), app.store.media(true).map { it.id })
    }
}
