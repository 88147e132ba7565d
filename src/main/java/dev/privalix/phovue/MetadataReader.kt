/*
 * Builds a per-item metadata record for one photo or video: a value, a status and a source for
 * each column in a fixed list. `read` seeds defaults from the `Media` row, then opens the content
 * URI and layers on data read from the file. Videos go through `MediaMetadataRetriever`,
 * `MediaExtractor` and `QuickTime` atoms; images go through a bounds-only bitmap decode and EXIF.
 * Because `record` overwrites earlier entries, call order sets precedence, so later file-level
 * readings replace `MediaStore` guesses. Derived columns and a SHA-256 revision over all values
 * are computed last, then packed into `OriginalMetadata` with a change key from `version`.
 */
package dev.privalix.phovue

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.security.MessageDigest
import java.time.ZoneOffset
import kotlin.math.abs
import org.json.JSONObject

/**
 * Holds only the `Context`, used for the permission check and `contentResolver` access; each
 * `read` call builds fresh maps, so no metadata state is shared between calls.
 */
class MetadataReader(private val context: Context) {
    companion object {
        /**
         * Stored in every result as the `metadata_schema_version` column.
         */
        const val VERSION = 2
        /**
         * The fixed key set: every `read` result starts with each of these names mapped to a null
         * value and a "missing" status, so callers can rely on all columns being present.
         */
        val COLUMNS = listOf(
            "captured_at_ms", "captured_local", "captured_offset", "capture_source",
            "capture_fallback", "device_make", "device_model", "lens_model",
            "focal_length_mm", "aperture_f_number", "pixel_width", "pixel_height",
            "mime_type", "file_format", "file_size_bytes", "latitude", "longitude",
            "gps_status", "duration_ms", "frame_rate", "container", "video_codec",
            "rotation_degrees", "captured_at_raw", "capture_offset_minutes",
            "time_precision", "time_zone_status", "added_at_ms", "modified_at_ms",
            "lens_make", "focal_length_35mm", "exposure_seconds", "iso", "orientation",
            "display_width", "display_height", "megapixels", "extension", "altitude_m",
            "coordinate_system", "location_source", "user_place_label", "audio_codec",
            "bit_rate", "hdr_info", "frame_rate_kind", "metadata_schema_version",
            "metadata_revision",
        )

        /**
         * Joins the `Media` fields that change when the file changes into one key. For example, a
         * new `modified` or `bytes` value yields a different string, while identical fields always
         * give the same string.
         */
        fun version(media: Media): String =
            "v2:${media.modified}:${media.generation}:${media.bytes}:${media.width}:${media.height}:${media.duration}:${media.mime}"
    }

    // Stores a value with its state and source; null and non-finite doubles are ignored.
    private fun record(
        values: MutableMap<String, Any?>,
        status: MutableMap<String, String>,
        sources: MutableMap<String, String>,
        name: String,
        value: Any?,
        source: String,
        resolved: String = "present",
    ) {
        // Precedence comes from call order: a later non-null value replaces an earlier one, but a
        // null never erases. `abs(NaN) <= MAX_VALUE` is false and infinity exceeds `MAX_VALUE`,
        // which is how non-finite doubles are dropped.
        if (value != null && (value !is Double || abs(value) <= Double.MAX_VALUE)) {
            values[name] = value
            status[name] = resolved
            sources[name] = source
        }
    }

    /**
     * Checks only `ACCESS_MEDIA_LOCATION`, which governs whether `MediaStore` hands out unredacted
     * location data.
     */
    fun locationAllowed(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Runs in three stages: seeding from `MediaStore`, reading the file inside one try block whose
     * failures only change statuses, and computing derived columns. The revision hash runs last so
     * it covers every other value.
     */
    fun read(media: Media): OriginalMetadata {
        // Columns never recorded keep a null value and the "missing" status, and have no entry in
        // `sources`.
        val values = COLUMNS.associateWith<String, Any?> { null }.toMutableMap()
        val status = COLUMNS.associateWith { "missing" }.toMutableMap()
        val sources = mutableMapOf<String, String>()
        record(values, status, sources, "metadata_schema_version", VERSION, "Schema")
        record(values, status, sources, "added_at_ms", media.addedAt, "MediaStore")
        // `modified` is treated as seconds and scaled to milliseconds, so 1_000 becomes 1_000_000.
        record(values, status, sources, "modified_at_ms", media.modified * 1_000L, "MediaStore")
        // With no dot in the name the fallback is blank, so `ifBlank` turns it into null and no
        // extension is recorded. "clip.MP4" gives "MP4".
        val extension = media.name.substringAfterLast('.', "")
        record(values, status, sources, "extension", extension.ifBlank { null }, "File name")
        // A zero or negative size means unknown and is left for the file headers to fill.
        record(values, status, sources, "pixel_width", media.width.takeIf { it > 0 }, "MediaStore")
        record(values, status, sources, "pixel_height", media.height.takeIf { it > 0 }, "MediaStore")
        record(values, status, sources, "mime_type", media.mime, "MediaStore")
        record(values, status, sources, "file_size_bytes", media.bytes?.takeIf { it >= 0 }, "MediaStore")
        record(values, status, sources, "capture_source", media.dateSource, "MediaStore")
        // Starts as 1 (fallback) unless `MediaStore` had a taken date; it is reset to 0 later if
        // the container, `QuickTime` or EXIF yields a parseable date.
        record(values, status, sources, "capture_fallback", if (media.dateSource == "media_store_taken") 0 else 1, "MediaStore")
        // A `MediaStore` taken time has no zone, so it gets the "timezone_unknown" status; a later
        // file-derived date replaces it with "present".
        if (media.dateSource == "media_store_taken") record(values, status, sources, "captured_at_ms", media.date, "MediaStore", "timezone_unknown")
        val source = Uri.parse(media.uri)
        // The permission gate applies only to `MediaStore` URIs; other authorities are treated as
        // granted.
        val locationGranted = source.authority != MediaStore.AUTHORITY || locationAllowed()
        // `setRequireOriginal` asks `MediaStore` for the copy whose location tags are not
        // redacted.
        val locationUri = if (locationGranted && source.authority == MediaStore.AUTHORITY) {
            MediaStore.setRequireOriginal(source)
        } else source
        // Probe whether the unredacted original can actually be opened.
        val originalAvailable = if (!locationGranted) true else runCatching {
            requireNotNull(context.contentResolver.openFileDescriptor(locationUri, "r")).use { }
        }.isSuccess
        // Falls back to the plain URI when the original cannot be opened, so the rest of the file
        // still gets read, possibly with location removed.
        val uri = if (locationGranted && originalAvailable) locationUri else source
        try {
            // Used only as a fallback; a `MediaStore` MIME type wins.
            val resolvedMime = context.contentResolver.getType(uri)
            if (values["mime_type"] == null) {
                record(values, status, sources, "mime_type", resolvedMime, "ContentResolver")
            }
            if (values["file_size_bytes"] == null) {
                // `descriptor.length` can be negative when the length is unknown, and the `>= 0`
                // filter leaves the size missing in that case.
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                    record(values, status, sources, "file_size_bytes", descriptor.length.takeIf { it >= 0 }, "AssetFileDescriptor")
                }
            }
            // The lookup is keyed on the lowercased MIME type. An unlisted type yields null, so
            // `file_format` stays missing unless the image header fills it later.
            val format = when ((values["mime_type"] as? String)?.lowercase()) {
                "image/jpeg" -> "JPEG"; "image/png" -> "PNG"; "image/webp" -> "WebP"
                "image/heic" -> "HEIF"; "image/heif" -> "HEIF"; "image/gif" -> "GIF"
                "image/avif" -> "AVIF"; "image/x-adobe-dng" -> "DNG"
                "video/mp4" -> "MP4"; "video/quicktime" -> "QuickTime"
                "video/x-matroska" -> "Matroska"; "video/webm" -> "WebM"; else -> null
            }
            record(values, status, sources, "file_format", format, "MIME type")

            // Both branches read from the same resolved `uri`, so location-bearing reads happen
            // only when the original was opened or the URI is not from `MediaStore`.
            if (media.video) {
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(context, uri)
                    // Skips absent keys, and `record` skips values that fail to parse, so an
                    // unparseable string such as a non-numeric bitrate leaves the column
                    // untouched.
                    fun put(name: String, key: Int, transform: (String) -> Any?) {
                        retriever.extractMetadata(key)?.let {
                            record(values, status, sources, name, transform(it), "MediaMetadataRetriever")
                        }
                    }
                    put("bit_rate", MediaMetadataRetriever.METADATA_KEY_BITRATE) { it.toLongOrNull() }
                    put("duration_ms", MediaMetadataRetriever.METADATA_KEY_DURATION) { it.toLongOrNull() }
                    put("rotation_degrees", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) { it.toIntOrNull() }
                    // These video-track dimensions override the `MediaStore` width and height.
                    put("pixel_width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) { it.toIntOrNull() }
                    put("pixel_height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) { it.toIntOrNull() }
                    put("container", MediaMetadataRetriever.METADATA_KEY_MIMETYPE) { it }
                    // This capture frame rate can be replaced by the track's `KEY_FRAME_RATE` from
                    // `MediaExtractor` below.
                    put("frame_rate", MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE) { it.toDoubleOrNull() }
                    val raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                    // The raw string is kept even when it cannot be parsed, which is what
                    // `time_precision` later inspects.
                    record(values, status, sources, "captured_at_raw", raw, "MediaMetadataRetriever")
                    val parsed = MetadataParsing.isoDate(raw)
                    // Only a parsed instant switches `capture_source` away from the `MediaStore`
                    // value.
                    if (parsed.first != null) {
                        record(values, status, sources, "captured_at_ms", parsed.first, "MediaMetadataRetriever")
                        record(values, status, sources, "captured_local", parsed.second, "MediaMetadataRetriever")
                        record(values, status, sources, "captured_offset", parsed.third, "MediaMetadataRetriever")
                        record(values, status, sources, "capture_source", "container_creation_time", "MediaMetadataRetriever")
                        record(values, status, sources, "capture_fallback", 0, "MediaMetadataRetriever")
                    }
                    // Location is read only when `locationGranted` is true; `QuickTime`
                    // coordinates recorded below replace these.
                    if (locationGranted) MetadataParsing.location(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                    )?.let {
                        record(values, status, sources, "latitude", it.first, "MediaMetadataRetriever")
                        record(values, status, sources, "longitude", it.second, "MediaMetadataRetriever")
                    }
                }
                val extractor = MediaExtractor()
                try {
                    // No request headers are passed; the `finally` block releases the extractor
                    // even when this or a track read throws.
                    extractor.setDataSource(context, uri, null)
                    // Each track is inspected in turn, so when several audio or video tracks exist
                    // the last one's codec, rate and bitrate win.
                    for (index in 0 until extractor.trackCount) {
                        val format = extractor.getTrackFormat(index)
                        val mime = format.getString(MediaFormat.KEY_MIME)
                        if (mime?.startsWith("audio/") == true) {
                            record(values, status, sources, "audio_codec", mime, "MediaExtractor")
                        }
                        // Only video tracks go on to the frame-rate, bitrate and HDR checks.
                        if (mime?.startsWith("video/") != true) continue
                        record(values, status, sources, "video_codec", mime, "MediaExtractor")
                        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            // `getNumber` accepts both int and float encodings of the rate;
                            // converting to `Double` keeps one type per column.
                            record(values, status, sources, "frame_rate", format.getNumber(MediaFormat.KEY_FRAME_RATE)?.toDouble(), "MediaExtractor")
                        }
                        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            record(values, status, sources, "bit_rate", format.getNumber(MediaFormat.KEY_BIT_RATE)?.toLong(), "MediaExtractor")
                        }
                        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                            // Only SDR, PQ and HLG are named. Any other transfer maps to null, so
                            // `hdr_info` stays missing rather than being guessed.
                            val hdr = when (format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)) {
                                MediaFormat.COLOR_TRANSFER_SDR_VIDEO -> "SDR"
                                MediaFormat.COLOR_TRANSFER_ST2084 -> "PQ (ST2084)"
                                MediaFormat.COLOR_TRANSFER_HLG -> "HLG"
                                else -> null
                            }
                            record(values, status, sources, "hdr_info", hdr, "MediaExtractor")
                        }
                    }
                } finally {
                    // The extractor is not `AutoCloseable` here, so it is freed explicitly.
                    extractor.release()
                }
                // The result is looked up by `mdta` key name; a key it lacks gives null, which
                // `record` ignores.
                val quicktime = QuickTimeMetadata.read(context, uri)
                record(values, status, sources, "device_make", quicktime["com.apple.quicktime.make"], "QuickTime mdta")
                record(values, status, sources, "device_model", quicktime["com.apple.quicktime.model"], "QuickTime mdta")
                record(values, status, sources, "lens_model", quicktime["com.apple.quicktime.camera.lens_model"], "QuickTime mdta")
                val quicktimeDate = MetadataParsing.isoDate(quicktime["com.apple.quicktime.creationdate"])
                // Recorded after the container date, so a parseable `QuickTime` creation date
                // takes precedence, including its raw string.
                if (quicktimeDate.first != null) {
                    record(values, status, sources, "captured_at_raw", quicktime["com.apple.quicktime.creationdate"], "QuickTime mdta")
                    record(values, status, sources, "captured_at_ms", quicktimeDate.first, "QuickTime mdta")
                    record(values, status, sources, "captured_local", quicktimeDate.second, "QuickTime mdta")
                    record(values, status, sources, "captured_offset", quicktimeDate.third, "QuickTime mdta")
                    record(values, status, sources, "capture_source", "quicktime_creation_date", "QuickTime mdta")
                    record(values, status, sources, "capture_fallback", 0, "QuickTime mdta")
                }
                if (locationGranted) MetadataParsing.location(quicktime["com.apple.quicktime.location.ISO6709"])?.let {
                    record(values, status, sources, "latitude", it.first, "QuickTime mdta")
                    record(values, status, sources, "longitude", it.second, "QuickTime mdta")
                }
                // Video paths never read lens optics, so these columns are marked "unsupported"
                // instead of "missing".
                listOf("focal_length_mm", "aperture_f_number").forEach {
                    if (values[it] == null) status[it] = "unsupported"
                }
            } else {
                // `inJustDecodeBounds` fills only size and MIME fields without allocating pixels;
                // these header values override `MediaStore`. For example, "image/jpeg" becomes
                // `file_format` "JPEG".
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(stream, null, options)
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        record(values, status, sources, "pixel_width", options.outWidth, "File image header")
                        record(values, status, sources, "pixel_height", options.outHeight, "File image header")
                        record(values, status, sources, "mime_type", options.outMimeType, "File image header")
                        record(values, status, sources, "file_format", options.outMimeType?.substringAfter('/')?.uppercase(), "File image header")
                    }
                }
                // A fresh stream is opened because the bounds decode consumed the previous one.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val exif = ExifInterface(stream)
                    record(values, status, sources, "device_make", exif.getAttribute(ExifInterface.TAG_MAKE), "EXIF")
                    record(values, status, sources, "device_model", exif.getAttribute(ExifInterface.TAG_MODEL), "EXIF")
                    record(values, status, sources, "lens_model", exif.getAttribute(ExifInterface.TAG_LENS_MODEL), "EXIF")
                    record(values, status, sources, "lens_make", exif.getAttribute(ExifInterface.TAG_LENS_MAKE), "EXIF")
                    // A tag value of 0 is the "absent" default and is filtered out.
                    record(values, status, sources, "focal_length_35mm", exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0).takeIf { it > 0 }, "EXIF")
                    // `NaN` is the absent default; `NaN > 0.0` is false, so it becomes null.
                    record(values, status, sources, "exposure_seconds", exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, Double.NaN).takeIf { it > 0.0 }, "EXIF")
                    record(values, status, sources, "iso", exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)?.toIntOrNull()?.takeIf { it > 0 }, "EXIF")
                    if (locationGranted) {
                        // A missing altitude returns the `NaN` default, which `record` drops.
                        record(values, status, sources, "altitude_m", exif.getAltitude(Double.NaN), "EXIF")
                    }
                    record(values, status, sources, "orientation", exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0).takeIf { it in 1..8 }, "EXIF")
                    // Rotation is derived from the same 1..8 range. Mirrored orientations map to
                    // their rotation part, so `TRANSPOSE` gives 90, `TRANSVERSE` gives 270,
                    // `FLIP_VERTICAL` gives 180, and normal or horizontal flip give 0.
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0).takeIf { it in 1..8 }?.let { orientation ->
                        val angle = when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
                            ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            ExifInterface.ORIENTATION_TRANSPOSE -> 90
                            ExifInterface.ORIENTATION_TRANSVERSE -> 270
                            else -> 0
                        }
                        record(values, status, sources, "rotation_degrees", angle, "EXIF")
                    }
                    record(values, status, sources, "captured_at_raw", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL), "EXIF")
                    // A missing or unparseable rational returns `NaN` and is dropped; the loop
                    // below then flags tags that exist but were dropped.
                    record(values, status, sources, "focal_length_mm", exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN), "EXIF")
                    record(values, status, sources, "aperture_f_number", exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, Double.NaN), "EXIF")
                    val dateParts = MetadataParsing.exifDate(
                        exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                        exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)
                    )
                    // Runs only when a local time was parsed. If no absolute instant comes back,
                    // `capture_fallback` becomes 1 and `captured_at_ms` keeps any `MediaStore`
                    // value.
                    if (dateParts.second != null) {
                        record(values, status, sources, "captured_local", dateParts.second, "EXIF")
                        record(values, status, sources, "captured_offset", dateParts.third, "EXIF")
                        record(values, status, sources, "capture_source", "exif_original", "EXIF")
                        record(values, status, sources, "capture_fallback", if (dateParts.first != null) 0 else 1, "EXIF")
                        if (dateParts.first != null) record(values, status, sources, "captured_at_ms", dateParts.first, "EXIF")
                    }
                    // Tags that exist in the file but could not be parsed into a usable value.
                    mapOf(
                        "focal_length_mm" to ExifInterface.TAG_FOCAL_LENGTH,
                        "aperture_f_number" to ExifInterface.TAG_F_NUMBER,
                        "exposure_seconds" to ExifInterface.TAG_EXPOSURE_TIME,
                    ).forEach { (name, tag) ->
                        if (exif.getAttribute(tag) != null && values[name] == null) {
                            // The value stays null, but the status records that the tag existed.
                            status[name] = "invalid_or_unavailable"
                            sources[name] = "EXIF"
                        }
                    }
                    // `latLong` is accepted only when latitude lies in -90..90 and longitude in
                    // -180..180; otherwise all GPS columns stay as they were.
                    if (locationGranted) exif.latLong?.takeIf {
                        it[0] in -90.0..90.0 && it[1] in -180.0..180.0
                    }?.let {
                        record(values, status, sources, "latitude", it[0], "EXIF")
                        record(values, status, sources, "longitude", it[1], "EXIF")
                        val datum = exif.getAttribute("GPSMapDatum")?.trim()
                        val normalized = datum?.replace("-", "")?.replace(" ", "")?.uppercase()
                        // Spellings such as "WGS-84" or "wgs 84" normalize to "WGS84"; other
                        // datums are kept as written, and an absent tag gives "unknown", which
                        // stops the WGS84 default applied later.
                        record(values, status, sources, "coordinate_system", if (normalized == "WGS84") "WGS84" else datum ?: "unknown", "EXIF GPSMapDatum")
                    }
                }
                // Images have no such columns, so these statuses are overwritten unconditionally.
                listOf("duration_ms", "frame_rate", "container", "video_codec").forEach { status[it] = "not_applicable" }
            }
        } catch (_: SecurityException) {
            Log.w("MetadataReader", "Original metadata permission is unavailable")
            // Every column still lacking a value is marked, even one already set to
            // "not_applicable" or "unsupported"; values already recorded are kept.
            COLUMNS.forEach { if (values[it] == null) status[it] = "permission_required" }
        } catch (error: Exception) {
            Log.w("MetadataReader", "Some original metadata could not be read (${error.javaClass.simpleName})")
            COLUMNS.forEach {
                // Unlike the permission case, only plain "missing" statuses change, so more
                // specific statuses survive a partial read.
                if (values[it] == null && status[it] == "missing") status[it] = "unsupported_or_unreadable"
            }
        }
        // Branch order matters: no permission beats everything, found coordinates beat a failed
        // original probe, and an error status from the catch blocks is reused.
        val gps = when {
            !locationGranted -> "permission_required"
            values["latitude"] != null && values["longitude"] != null -> "present"
            !originalAvailable -> "original_unavailable"
            status["latitude"] in setOf("unsupported_or_unreadable", "permission_required") ->
                status["latitude"]!!
            else -> "missing"
        }
        record(values, status, sources, "gps_status", gps, "Permission and local metadata")
        // Without permission the coordinates are forced to null with a "permission_required"
        // status, whatever any step above left behind.
        if (!locationGranted) {
            values["latitude"] = null
            values["longitude"] = null
            status["latitude"] = "permission_required"
            status["longitude"] = "permission_required"
        }
        val width = (values["pixel_width"] as? Number)?.toInt()
        val height = (values["pixel_height"] as? Number)?.toInt()
        if (width != null && height != null) {
            // For example, 4000 × 3000 gives 12.0 megapixels.
            record(values, status, sources, "megapixels", width.toDouble() * height / 1_000_000.0, "Pixel dimensions")
            // A rotation of 90 or 270 swaps the axes, so a 4000 × 3000 frame shown at 90 degrees
            // reports 3000 × 4000.
            val turned = (values["rotation_degrees"] as? Number)?.toInt() in listOf(90, 270)
            record(values, status, sources, "display_width", if (turned) height else width, "Pixel dimensions and orientation")
            record(values, status, sources, "display_height", if (turned) width else height, "Pixel dimensions and orientation")
        }
        val offset = values["captured_offset"] as? String
        if (offset != null) {
            // For example, "+05:30" gives 19800 seconds, which is 330 minutes. An offset that
            // `ZoneOffset.of` rejects throws, so the minutes stay unrecorded.
            val minutes = runCatching { ZoneOffset.of(offset).totalSeconds / 60 }.getOrNull()
            record(values, status, sources, "capture_offset_minutes", minutes, "Recorded timezone")
        }
        // Always recorded, so this column never keeps the "missing" status.
        record(values, status, sources, "time_zone_status", if (offset == null) "unknown" else "explicit_offset", "Recorded timezone")
        if (values["captured_at_ms"] != null || values["captured_local"] != null) {
            val raw = values["captured_at_raw"]?.toString()
            // A raw time with a fractional part, such as "10:15:30.250", counts as milliseconds.
            // The EXIF form "HH:MM:SS" has no dot and counts as seconds.
            record(values, status, sources, "time_precision", when {
                raw == null -> "platform_unknown"
                raw.contains('.') -> "milliseconds"
                else -> "seconds"
            }, "Recorded time")
        }
        if (values["frame_rate"] != null) {
            record(values, status, sources, "frame_rate_kind", "nominal_or_capture", "Media API")
        }
        // Runs after the permission reset, so it fires only for coordinates the caller may see.
        if (values["latitude"] != null && values["longitude"] != null) {
            if (values["coordinate_system"] == null) {
                record(values, status, sources, "coordinate_system", "WGS84", "ISO6709 default coordinate standard")
            }
            // Copies whichever reader last wrote latitude, for example "EXIF" or "QuickTime mdta".
            record(values, status, sources, "location_source", sources["latitude"], "Local metadata")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // The hash covers the values map only, not statuses or sources, and runs before the
        // revision itself is stored, so it covers every other value.
        val payload = JSONObject(values).toString().toByteArray(Charsets.UTF_8)
        // Each of the 32 digest bytes becomes two lowercase hex characters, giving 64 in total.
        val revision = digest.digest(payload).joinToString("") { "%02x".format(it) }
        record(values, status, sources, "metadata_revision", revision, "Metadata values SHA-256")
        // Also returns the permission outcome and the `version` change key, alongside the three
        // maps.
        return OriginalMetadata(values, status, sources, version(media), locationGranted)
    }

}
