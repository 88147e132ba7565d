/*
 * Formats durations as minutes:seconds and sorts media newest date first, breaking ties by
 * addedAt, where null counts as 0, then id.
 */
package dev.privalix.phovue

import java.util.Locale

/**
 * 90500 ms gives 01:30, and minutes are not capped at 59.
 */
fun durationLabel(ms: Long): String = "%02d:%02d".format(Locale.ROOT, ms / 60000, (ms / 1000) % 60)

fun chronologicalMedia(media: List<Media>): List<Media> = media.sortedWith(
    compareByDescending<Media> { it.date }
        .thenByDescending { it.addedAt ?: 0L }
        .thenByDescending { it.id },
)
