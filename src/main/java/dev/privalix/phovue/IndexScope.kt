/*
 * Defines which media to index by date range, photo or video kind and album, and selects the ids
 * of the matching media.
 */
package dev.privalix.phovue

import java.time.LocalDate
import java.time.ZoneId

data class IndexScope(
    val from: LocalDate?,
    val through: LocalDate?,
    val photos: Boolean = true,
    val videos: Boolean = false,
    val albums: Set<String> = emptySet(),
) {
    /**
     * Needs at least one kind and through not before from; a null bound leaves that side open.
     */
    val valid get() = (photos || videos) && (from == null || through == null || !through.isBefore(from))
    fun select(media: List<Media>, zone: ZoneId = ZoneId.systemDefault()): Set<Long> {
        if (!valid) return emptySet()
        val start = from?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        // The end is the exclusive midnight after through, so every moment of the last day
        // matches.
        val end = through?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
        return media.asSequence()
            .filter { item ->
                (if (item.video) videos else photos) &&
                    (start == null || item.date >= start) &&
                    (end == null || item.date < end) &&
                    (albums.isEmpty() || item.album in albums)
            }
            .map { it.id }.toSet()
    }

    companion object {
        /**
         * Photos only, from one year before today through today.
         */
        fun recentYear(today: LocalDate = LocalDate.now()) = IndexScope(today.minusYears(1), today)
    }
}
