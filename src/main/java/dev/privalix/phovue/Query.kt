/*
 * Builds a Query from free text: a relative-date phrase in Chinese or English becomes an
 * epoch-millisecond range, MetadataQuery.extract splits off metadata terms, and date phrases are
 * stripped from what remains.
 */
package dev.privalix.phovue

import java.time.Clock
import java.time.LocalDate

data class Query(
    val text: String,
    val from: Long? = null,
    val until: Long? = null,
    val video: Boolean? = null,
    val metadata: MetadataFilter = MetadataFilter(),
) {
    companion object {
        fun parse(text: String, video: Boolean? = null, clock: Clock = Clock.systemDefaultZone()): Query {
            val today = LocalDate.now(clock)
            var from: LocalDate? = null
            var until: LocalDate? = null
            val lowered = text.lowercase()
            // The first matching phrase wins; on the 15th, last month gives from the 1st of the
            // previous month and until the 1st of this month.
            if (text.contains("上个月") || lowered.contains("last month")) {
                from = today.withDayOfMonth(1).minusMonths(1)
                until = today.withDayOfMonth(1)
            } else if (text.contains("昨天") || lowered.contains("yesterday")) {
                from = today.minusDays(1)
                until = today
            } else if (text.contains("今天") || lowered.contains("today")) {
                from = today
                until = today.plusDays(1)
            }
            val metadataExtraction = MetadataQuery.extract(text)
            val cleaned = metadataExtraction.first
                .replace(Regex("上个月|昨天|今天|last month|yesterday|today", RegexOption.IGNORE_CASE), "")
                .trim()
            // until is exclusive, and both bounds are midnight in the clock's zone.
            return Query(
                text = cleaned,
                from = from?.atStartOfDay(clock.zone)?.toInstant()?.toEpochMilli(),
                until = until?.atStartOfDay(clock.zone)?.toInstant()?.toEpochMilli(),
                video = video,
                metadata = metadataExtraction.second,
            )
        }
    }
}
