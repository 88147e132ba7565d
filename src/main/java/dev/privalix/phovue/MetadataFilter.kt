/*
 * Holds optional search criteria over indexed media metadata, checks them once at construction,
 * and turns each set criterion into its own SQL predicate string against a table aliased md. The
 * init block rejects negative sizes and durations, non-finite or non-positive optics and
 * frame-rate values, out-of-range coordinates and inverted min/max pairs, so predicates() can
 * splice numbers straight into SQL text. Text criteria become case-insensitive substring LIKE
 * matches with wildcards escaped. Null fields and blank strings add nothing, and the list is
 * returned uncombined.
 */
package dev.privalix.phovue

/** Filter over indexed media metadata; every field is typed before it is composed into SQL predicates. */
data class MetadataFilter(
    val make: String? = null,
    val device: String? = null,
    val lens: String? = null,
    val placeLabel: String? = null,
    val format: String? = null,
    val minWidth: Int? = null,
    val minHeight: Int? = null,
    val minBytes: Long? = null,
    val maxBytes: Long? = null,
    val minFps: Double? = null,
    val codec: String? = null,
    val minAperture: Double? = null,
    val maxAperture: Double? = null,
    val minMegapixels: Double? = null,
    val maxMegapixels: Double? = null,
    val minDurationMs: Long? = null,
    val maxDurationMs: Long? = null,
    val hasGps: Boolean = false,
    val minLatitude: Double? = null,
    val maxLatitude: Double? = null,
    val minLongitude: Double? = null,
    val maxLongitude: Double? = null,
) {
    init {
        // Widths and heights are widened to Long so all four size bounds share one non-negative
        // check.
        require(listOf(minWidth?.toLong(), minHeight?.toLong(), minBytes, maxBytes).filterNotNull().all { it >= 0 })
        require(listOfNotNull(minAperture, maxAperture, minMegapixels, maxMegapixels).all { it.isFinite() && it > 0 })
        require(minAperture == null || maxAperture == null || minAperture <= maxAperture)
        require(minMegapixels == null || maxMegapixels == null || minMegapixels <= maxMegapixels)
        require(listOfNotNull(minDurationMs, maxDurationMs).all { it >= 0 })
        require(minDurationMs == null || maxDurationMs == null || minDurationMs <= maxDurationMs)
        require(minFps == null || minFps.isFinite() && minFps > 0)
        require(listOfNotNull(minLatitude, maxLatitude).all { it.isFinite() && it in -90.0..90.0 })
        // Longitude has no min <= max check, because an inverted pair means a range across the
        // antimeridian.
        require(listOfNotNull(minLongitude, maxLongitude).all { it.isFinite() && it in -180.0..180.0 })
        require(minLatitude == null || maxLatitude == null || minLatitude <= maxLatitude)
        require(minBytes == null || maxBytes == null || minBytes <= maxBytes)
    }

    fun predicates(): List<String> = buildList {
        // Adds nothing for null or blank text; otherwise the lowercased value is compared with the
        // lowercased column, so matching ignores case.
        fun match(column: String, value: String?) {
            if (!value.isNullOrBlank()) {
                // Backslash is escaped first so the backslashes added for % and _ are not doubled;
                // for example, "A_b" becomes the pattern "%a\_b%".
                val escaped = value.lowercase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                add("lower(md.$column) LIKE ${sqlQuote("%$escaped%")} ESCAPE '\\'")
            }
        }
        match("device_make", make)
        match("device_model", device)
        match("lens_model", lens)
        if (!format.isNullOrBlank()) {
            // Known aliases map to a fragment found in either column, so "HEIC" and "HEIF" both
            // search for "hei"; other formats are simply lowercased.
            val canonical = when (format.uppercase()) {
                "JPG" -> "jpeg"
                "HEIF", "HEIC" -> "hei"
                "MOV" -> "quicktime"
                else -> format.lowercase()
            }
            val escaped = canonical.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            add("(lower(md.file_format) LIKE ${sqlQuote("%$escaped%")} ESCAPE '\\' OR lower(md.mime_type) LIKE ${sqlQuote("%$escaped%")} ESCAPE '\\')")
        }
        match("user_place_label", placeLabel)
        match("video_codec", codec)
        // Numbers are interpolated directly, relying on the init checks for range and finiteness.
        minWidth?.let { add("md.pixel_width >= $it") }
        minHeight?.let { add("md.pixel_height >= $it") }
        minBytes?.let { add("md.file_size_bytes >= $it") }
        maxBytes?.let { add("md.file_size_bytes <= $it") }
        minFps?.let { add("md.frame_rate >= $it") }
        minAperture?.let { add("md.aperture_f_number >= $it") }
        maxAperture?.let { add("md.aperture_f_number <= $it") }
        minMegapixels?.let { add("md.megapixels >= $it") }
        maxMegapixels?.let { add("md.megapixels <= $it") }
        minDurationMs?.let { add("md.duration_ms >= $it") }
        maxDurationMs?.let { add("md.duration_ms <= $it") }
        // When false, no GPS condition is added; it never restricts results to items without GPS.
        if (hasGps) add("md.latitude IS NOT NULL AND md.longitude IS NOT NULL AND md.gps_status='present'")
        minLatitude?.let { add("md.latitude >= $it") }
        maxLatitude?.let { add("md.latitude <= $it") }
        // A longitude range with min > max wraps around the antimeridian.
        if (minLongitude != null && maxLongitude != null && minLongitude > maxLongitude) {
            // With min 170 and max -170, this keeps longitudes of 170 or more, or -170 or less.
            add("(md.longitude >= $minLongitude OR md.longitude <= $maxLongitude)")
        } else {
            // Used when a bound is missing or min <= max, giving an ordinary one- or two-sided
            // range.
            minLongitude?.let { add("md.longitude >= $it") }
            maxLongitude?.let { add("md.longitude <= $it") }
        }
    }
}
