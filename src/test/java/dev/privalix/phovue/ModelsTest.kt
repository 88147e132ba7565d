/*
 * Exercises the model packages against the stubbed model host, whose request log, damaged-file set
 * and range switch the tests use both to change the host's behaviour and to check what was asked.
 * The tests cover the package lifecycle from download and verification through activation and
 * memory release to deletion. They also cover waiting for Wi-Fi, resuming by range or restarting,
 * checksum and size failures, pausing and cancelling, and a cancelled guarded verification.
 */
package dev.privalix.phovue

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Model packages from the model host: download, verification, activation, release and removal. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val app = ApplicationProvider.getApplicationContext<PhovueApp>()
    private val models = app.models
    /**
     * The host's request log is shared, so each test starts by clearing it.
     */
    private val host = ShadowPhovueApp.models.apply { requests.clear() }
    private fun spec(id: String) = models.specs.first { it.id == id }
    private fun stored(id: String, name: String) = File("stubs/hf/files/$id/$name")

    @Test fun aPackageDownloadsWithItsSearchComponentThenActivatesReleasesAndDeletes() {
        models.start("2B", wifi = false)
        // Starting 2B also brings in E5, and 2B then waits in "pending" until it is activated.
        waitUntil { models.verified("2B") && models.verified("E5") && models.state("2B") == "pending" }
        assertEquals(1f, models.progress.value["2B"])
        // 2B's releasable bytes exceed its own spec size, so they count more than its own files.
        assertTrue(models.releasableBytes("2B") > spec("2B").bytes)
        assertEquals(0L, models.capacity("4B").space.otherReservations)
        assertTrue(app.await { models.activate("2B") })
        assertEquals("active", models.state("2B"))
        assertEquals("CPU", app.engineBackend.value)
        // Activation starts an engine process, seen as a positive process id.
        assertTrue(app.inference.processId > 0)
        app.await { app.releaseModelMemory() }
        // Releasing memory unloads the model and ends the process (id 0) while its files stay on
        // disk.
        assertEquals("unloaded", models.state("2B"))
        assertEquals(0, app.inference.processId)
        app.await { models.delete("2B") }
        assertEquals("missing", models.state("2B"))
        assertEquals(null, models.current.value)
        assertEquals(0L, models.releasableBytes("2B"))
        // Deleting 2B leaves the shared E5 package verified.
        assertTrue(models.verified("E5"))
    }

    @Test fun leavingTheScreenDuringE5VerificationLeavesItsStateAlone() {
        val before = models.state("E5")
        val loading = mutableStateOf(false)
        var continued = false
        // The coroutine cancels itself before the guarded verification, so the code after it never
        // runs.
        runBlocking { launch { cancel(); verifyE5Guarded(app, loading); continued = true } }
        assertEquals(before, models.state("E5"))
        // Neither the state of E5 nor the loading flag changes, and the line after the call is
        // never reached.
        assertFalse(continued || loading.value)
    }

    @Test fun aWifiOnlyDownloadWaitsForWifi() {
        Device.network(app, wifi = false)
        models.start("EG2", wifi = true)
        // About one second of polling, 40 rounds of 25 ms, gives a download that ignores
        // Wi-Fi-only time to show itself.
        repeat(40) { waitUntil { true }; Thread.sleep(25) }
        assertEquals("waiting", models.state("EG2"))
        // No request for the EG2 file reached the host while off Wi-Fi.
        assertTrue(host.requests.none { it.first.endsWith(spec("EG2").files.single().name) })
        Device.network(app, wifi = true)
        waitUntil { models.verified("EG2") }
    }

    @Test fun aPartialFileResumesByRangeAndRestartsWhenTheHostIgnoresIt() {
        val file = spec("EG2").files.single()
        val bytes = stored("EG2", file.name).readBytes()
        // A 1000-byte prefix of the real file stands as the partial download.
        File(models.dir("EG2"), "${file.name}.part").writeBytes(bytes.copyOf(1000))
        models.start("EG2", wifi = false)
        waitUntil { models.verified("EG2") }
        // The request resumes at the partial file's length with an open-ended range.
        assertEquals("bytes=1000-", host.requests.last { it.first.endsWith(file.name) }.second)

        val e5 = spec("E5").files.first { it.name.endsWith(".model") }
        File(models.dir("E5"), "${e5.name}.part").writeBytes(stored("E5", e5.name).readBytes().copyOf(5000))
        // The switch is reset in finally so that a failed wait cannot leak it into other tests.
        host.ignoreRanges = true
        try {
            models.start("E5", wifi = false)
            waitUntil { models.verified("E5") }
        } finally {
            host.ignoreRanges = false
        }
        // Two requests reach the host for the tokenizer file: the ranged one answered whole, then
        // the fresh one.
        assertEquals(2, host.requests.count { it.first.endsWith(e5.name) })
    }

    @Test fun aDamagedFileFailsItsChecksumAndAWrongSizeFailsVerification() {
        val file = spec("EG2").files.single()
        host.damaged += file.name
        try {
            models.start("EG2", wifi = false)
            waitUntil { models.state("EG2") == "failed" }
        } finally {
            host.damaged -= file.name
        }
        // Damaged content fails on its checksum rather than on its size.
        assertEquals("checksum", models.transfer("EG2").error)
        assertFalse(models.verified("EG2"))
        // A 100-byte truncated copy checks the size rule.
        File(models.dir("EG2"), file.name).writeBytes(stored("EG2", file.name).readBytes().copyOf(100))
        assertThrows(IllegalArgumentException::class.java) { app.await { models.verify("EG2") } }
        // A failed verification writes no verified marker for the revision.
        assertFalse(File(models.dir("EG2"), "verified-${spec("EG2").revision}").exists())
    }

    @Test fun pausingKeepsThePartialFileAndCancellingCleansIt() {
        val file = spec("EG2").files.single()
        val partial = File(models.dir("EG2"), "${file.name}.part").apply { writeBytes(stored("EG2", file.name).readBytes().copyOf(1000)) }
        Device.network(app, wifi = false)
        models.start("EG2", wifi = true)
        models.pause("EG2")
        assertEquals("paused", models.state("EG2"))
        assertTrue(partial.exists())
        // Pausing keeps the .part file, while cancelling deletes it and marks the package
        // cancelled.
        app.await { models.cancelAndClean("EG2") }
        assertEquals("cancelled", models.state("EG2"))
        assertFalse(partial.exists())
    }
}
