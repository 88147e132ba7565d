/*
 * Checks how a download decides, from the server's answer to a resumed request, whether to append
 * to its partial file or start over. A 206 whose Content-Range begins at the requested offset and
 * ends at the known total keeps the partial bytes. A 200 also keeps them when nothing was asked
 * for. A 200 answering a ranged request restarts. Every other answer throws.
 */
package dev.privalix.phovue

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadResumeTest {
    @Test fun matchingPartialAnswersResume() {
        assertFalse(DownloadResume.shouldRestart(1000, 206, "bytes 1000-4999/5000", 5000))
        assertFalse(DownloadResume.shouldRestart(0, 200, null, 5000))
    }

    @Test fun aWholeBodyForARangeRestarts() {
        assertTrue(DownloadResume.shouldRestart(1000, 200, null, 5000))
    }

    @Test fun mismatchedOrMissingRangesAndOtherStatusesFail() {
        // Each range fails one check. The first starts at 0, not 1000. The second names a
        // 6000-byte total. The third ends at byte 5000, past the last index 4999. The fourth has
        // an unknown total. The last is a missing header.
        listOf("bytes 0-4999/5000", "bytes 1000-4999/6000", "bytes 1000-5000/5000", "bytes 1000-4999/*", null).forEach { range ->
            assertThrows(IllegalArgumentException::class.java) { DownloadResume.shouldRestart(1000, 206, range, 5000) }
        }
        assertThrows(IllegalArgumentException::class.java) { DownloadResume.shouldRestart(1000, 416, null, 5000) }
    }
}
