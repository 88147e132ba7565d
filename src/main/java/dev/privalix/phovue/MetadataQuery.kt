/*
 * Pulls structured filters out of a free-text search query in English or Chinese and returns the
 * leftover text alongside them. extract runs four regex passes in a fixed order: key:value fields,
 * size bounds, bare format or codec tokens, then Xiaomi device phrases. Each pass replaces its
 * match with a space while folding the value into an immutable MetadataFilter through copy, so a
 * later match for the same field overwrites an earlier one.
 */
package dev.privalix.phovue

import java.math.BigDecimal
import java.util.Locale

internal object MetadataQuery {
    /**
     * Decimal units scale by 1000 and binary ones by 1024, matched case-insensitively; "1.5KB"
     * gives 1500, while a fractional byte count such as "1.0001KB", an overflowing product or an
     * unknown unit throws inside runCatching and becomes null.
     */
    fun parseBytes(number: String, unit: String): Long? = runCatching {
        val multiplier = when (unit.lowercase(Locale.ROOT)) {
            "b" -> 1L; "kb" -> 1_000L; "mb" -> 1_000_000L; "gb" -> 1_000_000_000L
            "kib" -> 1_024L; "mib" -> 1_048_576L; "gib" -> 1_073_741_824L
            else -> error("Unknown byte unit")
        }
        BigDecimal(number).multiply(BigDecimal.valueOf(multiplier)).longValueExact().also {
            require(it >= 0)
        }
    }.getOrNull()

    fun extract(text: String): Pair<String, MetadataFilter> {
        var rest = text; var filter = MetadataFilter()
        // A double-quoted value may contain spaces, otherwise it ends at the next whitespace; the
        // full-width colon also works, and the remaining keys fall to codec.
        rest = Regex("""(make|品牌|model|机型|设备|lens|镜头|format|格式|codec|编码|place|地点标签)\s*[:：]\s*(?:"([^"]+)"|([^\s]+))""", RegexOption.IGNORE_CASE)
            .replace(rest) { m -> val v = m.groupValues[2].ifBlank { m.groupValues[3] }; when (m.groupValues[1].lowercase(Locale.ROOT)) {
                "make", "品牌" -> filter = filter.copy(make = v); "model", "机型", "设备" -> filter = filter.copy(device = v)
                "lens", "镜头" -> filter = filter.copy(lens = v); "format", "格式" -> filter = filter.copy(format = v)
                "place", "地点标签" -> filter = filter.copy(placeLabel = v); else -> filter = filter.copy(codec = v)
            }; " " }
        rest = Regex("""(大于|至少|不小于|小于|不超过|>|>=|<|<=)\s*(\d+(?:\.\d+)?)\s*(GiB|MiB|KiB|GB|MB|KB|B)""", RegexOption.IGNORE_CASE)
            .replace(rest) { m -> val b = parseBytes(m.groupValues[2], m.groupValues[3]) ?: return@replace m.value
                // Strict bounds become inclusive. "<10MB" gives maxBytes 9,999,999 and ">1KB"
                // gives minBytes 1,001.
                // A bound that contradicts the other one stays text.
                val op = m.groupValues[1]; filter = runCatching { if (op in setOf("小于", "不超过", "<", "<=")) filter.copy(maxBytes = if (op in setOf("小于", "<")) (b - 1).coerceAtLeast(0) else b)
                else filter.copy(minBytes = if (op in setOf("大于", ">")) b + 1 else b) }.getOrElse { return@replace m.value }; " " }
        // Lookarounds skip tokens inside longer words such as "JPGS"; H.265 and HEVC map to codec
        // "hevc", the H.264 spellings to "avc", and other tokens are stored uppercased as the
        // format.
        rest = Regex("""(?<![A-Za-z0-9])(HEIC|HEIF|JPEG|JPG|PNG|WEBP|DNG|MP4|MOV|HEVC|H\.265|H\.264|H264)(?![A-Za-z0-9])""", RegexOption.IGNORE_CASE)
            .replace(rest) { m -> when (val t = m.value.uppercase(Locale.ROOT)) {
                "HEVC", "H.265" -> filter = filter.copy(codec = "hevc"); "H264", "H.264" -> filter = filter.copy(codec = "avc")
                else -> filter = filter.copy(format = t) }; " " }
        // Sets make to Xiaomi and device to the optional number with suffix, so "小米 13 Ultra 拍的"
        // gives device "13 Ultra"; without a number, device becomes null even if a model field set
        // it.
        rest = Regex("""(小米|Xiaomi)\s*(\d+\s*(?:Pro|Ultra|Lite|Civi)?)?\s*(?:拍摄?的)?""", RegexOption.IGNORE_CASE)
            .replace(rest) { m -> filter = filter.copy(make = "Xiaomi", device = m.groupValues[2].ifBlank { null }); " " }
        return rest.trim() to filter
    }
}
