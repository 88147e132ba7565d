/*
 * Turns raw photo metadata strings into structured values: EXIF or ISO timestamps become a triple
 * of epoch milliseconds, local date-time text and offset id, and a signed coordinate string
 * becomes a latitude/longitude pair. Each function returns nulls instead of throwing on
 * unparseable input.
 */
package dev.privalix.phovue

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

internal object MetadataParsing {
    /**
     * Epoch milliseconds exist only when the offset also parses, since a local time alone names no
     * instant; a missing or bad offset keeps the local text but nulls the other two parts.
     */
    fun exifDate(local: String?, offset: String?): Triple<Long?, String?, String?> {
        if (local.isNullOrBlank()) return Triple(null, null, null)
        val dateTime = runCatching {
            // STRICT resolving with uuuu rejects impossible days instead of clamping them to the
            // month's end.
            LocalDateTime.parse(
                local.trim(),
                DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss", Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT)
            )
        }.getOrNull() ?: return Triple(null, null, null)
        val zoneOffset = offset?.let { runCatching { ZoneOffset.of(it.trim()) }.getOrNull() }
        return Triple(zoneOffset?.let { dateTime.toInstant(it).toEpochMilli() }, dateTime.toString(), zoneOffset?.id)
    }

    fun isoDate(raw: String?): Triple<Long?, String?, String?> {
        if (raw.isNullOrBlank()) return Triple(null, null, null)
        // Turn a trailing "+hhmm" offset into "+hh:mm" so the ISO parser accepts it
        val normalized = raw.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
        // The compact fallbacks parse the raw text rather than the normalized one, because their X
        // pattern reads "+0800" directly.
        val parsed = runCatching { OffsetDateTime.parse(normalized) }.getOrNull()
            ?: listOf("yyyyMMdd'T'HHmmss.SSSX", "yyyyMMdd'T'HHmmssX").firstNotNullOfOrNull { pattern ->
                runCatching { OffsetDateTime.parse(raw, DateTimeFormatter.ofPattern(pattern, Locale.ROOT)) }
                    .getOrNull()
            } ?: return Triple(null, null, null)
        return Triple(parsed.toInstant().toEpochMilli(), parsed.toLocalDateTime().toString(), parsed.offset.id)
    }

    fun location(raw: String?): Pair<Double, Double>? {
        // Latitude needs two signed integer digits and longitude three; a trailing signed altitude
        // and slash are allowed but ignored, so "+34.05-118.24+12.0/" gives (34.05, -118.24).
        val match = Regex("^([+-]\\d{2}(?:\\.\\d+)?)([+-]\\d{3}(?:\\.\\d+)?)(?:[+-]\\d+(?:\\.\\d+)?)?/?$")
            .matchEntire(raw.orEmpty()) ?: return null
        val latitude = match.groupValues[1].toDoubleOrNull() ?: return null
        val longitude = match.groupValues[2].toDoubleOrNull() ?: return null
        return if (latitude in -90.0..90.0 && longitude in -180.0..180.0) latitude to longitude else null
    }
}
