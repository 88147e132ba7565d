/*
 * Checks query parsing against a fixed clock in Asia/Shanghai. Date phrases in English and Chinese
 * become half-open [from, until) millisecond ranges and are removed from the text. Metadata words
 * become a typed MetadataFilter. Byte sizes accept decimal and binary units but only whole byte
 * counts. The filter is also turned into SQL predicates.
 */
package dev.privalix.phovue

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QueryTest {
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * 04:00 UTC is 12:00 on 15 May in Shanghai, so relative dates are counted from that local day.
     */
    private val clock = Clock.fixed(Instant.parse("2026-05-15T04:00:00Z"), zone)
    private fun millis(date: String) = LocalDate.parse(date).atStartOfDay(zone).toInstant().toEpochMilli()

    @Test fun datePhrasesSetHalfOpenRangesAndLeaveTheText() {
        val lastMonth = Query.parse("receipts last month", clock = clock)
        assertEquals("receipts", lastMonth.text)
        assertEquals(millis("2026-04-01"), lastMonth.from)
        // The range ends at the start of May, not on April's last millisecond.
        assertEquals(millis("2026-05-01"), lastMonth.until)
        val yesterday = Query.parse("昨天的猫", video = true, clock = clock)
        // The date word is removed, and the rest of the phrase stays as the text.
        assertEquals("的猫", yesterday.text)
        assertEquals(millis("2026-05-14") to millis("2026-05-15"), yesterday.from to yesterday.until)
        assertEquals(true, yesterday.video)
        assertNull(Query.parse("beach", clock = clock).from)
    }

    @Test fun metadataWordsBecomeTypedFilters() {
        val query = Query.parse("""make:Canon model:"EOS R5" place:Lisbon lens:50mm HEIC >1KB <10MB sunset""", clock = clock)
        assertEquals("sunset", query.text)
        // The bounds are strict. >1KB gives a minimum of 1,001 bytes and <10MB gives a maximum of
        // 9,999,999 bytes.
        assertEquals(MetadataFilter(make = "Canon", device = "EOS R5", lens = "50mm", placeLabel = "Lisbon", format = "HEIC", minBytes = 1_001, maxBytes = 9_999_999), query.metadata)
        val phone = Query.parse("小米13 Pro拍的 H.265 视频", clock = clock).metadata
        // The brand, the model and "H.265" in the Chinese phrase become the make Xiaomi, the
        // device "13 Pro" and the codec hevc.
        assertEquals(MetadataFilter(make = "Xiaomi", device = "13 Pro", codec = "hevc"), phone)
    }

    @Test fun byteSizesAreDecimalOrBinaryAndWholeOnly() {
        // KB is decimal, so 1.5 gives 1,500 bytes. MiB is binary, so 1 gives 1,048,576. Half a
        // byte gives null.
        assertEquals(1_500L, MetadataQuery.parseBytes("1.5", "KB"))
        assertEquals(1_048_576L, MetadataQuery.parseBytes("1", "MiB"))
        assertNull(MetadataQuery.parseBytes("0.5", "B"))
        // A number separated from its unit by a space is not read as a size.
        assertEquals("2 GiB stays text", MetadataQuery.extract("2 GiB stays text").first)
        // A bound that contradicts the other stays text too.
        assertEquals("<5MB sunset" to MetadataFilter(minBytes = 10_000_001), MetadataQuery.extract(">10MB <5MB sunset"))
    }

    @Test fun filterPredicatesEscapeLikeAndWrapLongitude() {
        val predicates = MetadataFilter(make = "A_b%", minLongitude = 170.0, maxLongitude = -170.0).predicates()
        // The make is lowercased, and the _ and % in it are escaped for LIKE. A minimum longitude
        // above the maximum wraps across ±180 as an OR.
        assertEquals(listOf("lower(md.device_make) LIKE '%a\\_b\\%%' ESCAPE '\\'", "(md.longitude >= 170.0 OR md.longitude <= -170.0)"), predicates)
    }
}
