/*
 * Checks how an IndexScope picks media ids by an inclusive day range, by photos or videos, and by
 * album names, with days judged in a given zone. It also checks that a reversed range is marked
 * invalid and selects nothing, and that a scope turning off photos while videos stay at their
 * default selects nothing.
 */
package dev.privalix.phovue

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class IndexScopeTest {
    /**
     * Times are built in UTC, and every select call passes UTC, so each day boundary falls exactly
     * at midnight.
     */
    private fun at(date: String, hour: Int) = LocalDate.parse(date).atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
    /**
     * The parameters are positional, and the only ones varied are id, date, the video flag and the
     * album; the rest stay constant.
     */
    private fun item(id: Long, date: Long, video: Boolean = false, album: String = "Camera") = Media(id, "content://media/$id", "$id.jpg", album, date, 0, video, 0, 1, 1)

    private val media = listOf(
        item(1, at("2026-05-03", 23)), item(2, at("2026-05-04", 0)), item(3, at("2026-04-30", 23)),
        item(4, at("2026-05-02", 8), video = true), item(5, at("2026-05-02", 9), album = "Screenshots"),
    )

    @Test fun selectsByInclusiveDaysKindAndAlbum() {
        val scope = IndexScope(LocalDate.parse("2026-05-01"), LocalDate.parse("2026-05-03"))
        // Between May 1 and May 3, item 1 (May 3, 23:00) is inside the range. Item 2 (May 4,
        // 00:00) and item 3 (April 30) are outside it. Item 4 is left out as a video. Item 5 is
        // kept despite its Screenshots album.
        assertEquals(setOf(1L, 5L), scope.select(media, ZoneOffset.UTC))
        assertEquals(setOf(4L), scope.copy(photos = false, videos = true).select(media, ZoneOffset.UTC))
        assertEquals(setOf(1L), scope.copy(albums = setOf("Camera")).select(media, ZoneOffset.UTC))
        // With both bounds null there is no date limit, but the default still takes only photos,
        // so video 4 is absent.
        assertEquals(setOf(1L, 2L, 3L, 5L), IndexScope(null, null).select(media, ZoneOffset.UTC))
    }

    @Test fun invalidScopesSelectNothing() {
        val reversed = IndexScope(LocalDate.parse("2026-05-03"), LocalDate.parse("2026-05-01"))
        assertFalse(reversed.valid)
        assertEquals(emptySet<Long>(), reversed.select(media, ZoneOffset.UTC))
        // With photos off and videos at their default, nothing matches, just as with the reversed
        // range.
        assertEquals(emptySet<Long>(), IndexScope(null, null, photos = false).select(media, ZoneOffset.UTC))
    }
}
