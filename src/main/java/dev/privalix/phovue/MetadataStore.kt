/*
 * Extension functions on Store that bring the SQLite schema for media metadata up to date, save
 * one metadata row per media item and read it back. migrateMetadata adds any missing columns to
 * media and analysis, then creates media_metadata with one column per MetadataReader.COLUMNS
 * entry, typed by the fixed name sets. It also adds columns that COLUMNS gained later, builds
 * indexes and sets user_version to 3. saveMetadata runs as one immediate transaction: it checks
 * analysis rows against the given fingerprints, applies any user place label, then replaces the
 * metadata row that originalMetadata returns as a JSON object.
 */
package dev.privalix.phovue

import org.json.JSONException
import org.json.JSONObject

fun Store.migrateMetadata() {
    val colsInfo = sql("PRAGMA table_info(media)")
    val cols = (0 until colsInfo.length()).map { colsInfo.getJSONObject(it).getString("name") }.toSet()
    listOf("accessible" to "INTEGER NOT NULL DEFAULT 1", "mime" to "TEXT", "file_bytes" to "INTEGER", "generation" to "INTEGER", "date_source" to "TEXT NOT NULL DEFAULT 'media_store_taken'", "bucket_id" to "TEXT", "added_at" to "INTEGER").forEach { (n,t) -> if (n !in cols) sql("ALTER TABLE media ADD COLUMN $n $t") }
    val analysisColsInfo = sql("PRAGMA table_info(analysis)")
    if ((0 until analysisColsInfo.length()).none { analysisColsInfo.getJSONObject(it).getString("name") == "source_signature" }) sql("ALTER TABLE analysis ADD COLUMN source_signature TEXT")
    if ((0 until analysisColsInfo.length()).none { analysisColsInfo.getJSONObject(it).getString("name") == "source_freshness" }) sql("ALTER TABLE analysis ADD COLUMN source_freshness TEXT NOT NULL DEFAULT 'baseline_unverified'")
    // A name in neither ints nor reals becomes TEXT; names here that are not in COLUMNS have no
    // effect.
    val ints = setOf(
        "captured_at_ms",
        "capture_fallback",
        "pixel_width",
        "pixel_height",
        "file_size_bytes",
        "duration_ms",
        "rotation_degrees",
        "capture_offset_minutes",
        "added_at_ms",
        "modified_at_ms",
        "focal_length_35mm",
        "iso",
        "orientation",
        "display_width",
        "display_height",
        "bit_rate",
        "metadata_schema_version",
    )
    val reals = setOf("focal_length_mm", "aperture_f_number", "latitude", "longitude", "frame_rate", "exposure_seconds", "megapixels", "altitude_m")
    val defs = MetadataReader.COLUMNS.joinToString(",") { n ->
        val type =
            when (n) {
                in ints -> "INTEGER"
                in reals -> "REAL"
                else -> "TEXT"
            }
        "$n $type"
    }
    // IF NOT EXISTS leaves an older table as it was, so the loop below adds columns that COLUMNS
    // gained since; its type mapping must stay the same as the one above.
    sql("CREATE TABLE IF NOT EXISTS media_metadata(media_id INTEGER PRIMARY KEY REFERENCES media(id) ON DELETE CASCADE,$defs,source_version TEXT NOT NULL,location_allowed INTEGER NOT NULL,field_status TEXT NOT NULL,sources TEXT NOT NULL,read_at_ms INTEGER NOT NULL)")
    val namesInfo = sql("PRAGMA table_info(media_metadata)")
    val existing = (0 until namesInfo.length()).map { namesInfo.getJSONObject(it).getString("name") }.toSet()
    for (name in MetadataReader.COLUMNS) {
        if (name !in existing) {
            val type =
                when (name) {
                    in ints -> "INTEGER"
                    in reals -> "REAL"
                    else -> "TEXT"
                }
            sql("ALTER TABLE media_metadata ADD COLUMN $name $type")
        }
    }
    listOf(
        "captured_at_ms",
        "device_make",
        "device_model",
        "lens_model",
        "mime_type",
        "pixel_width",
        "pixel_height",
        "file_size_bytes",
        "frame_rate",
        "video_codec",
    ).forEach { sql("CREATE INDEX IF NOT EXISTS metadata_$it ON media_metadata($it)") }
    // Two statements go in one call; user_version is set only after every earlier step has
    // succeeded.
    sql("CREATE INDEX IF NOT EXISTS metadata_gps ON media_metadata(latitude,longitude); PRAGMA user_version=3")
}

/**
 * Returns null when the media has no metadata row, otherwise the single row with every column.
 */
fun Store.originalMetadata(id: Long) = sql("SELECT * FROM media_metadata WHERE media_id=$id").let { if (it.length() == 0) null else it.getJSONObject(0) }

/**
 * The lock on the store and BEGIN IMMEDIATE keep the analysis reconciliation and the metadata
 * write together. Fingerprints are keyed by an analysis row's start value.
 */
@Throws(JSONException::class)
fun Store.saveMetadata(media: Media, metadata: OriginalMetadata, fingerprints: Map<Long, String> = emptyMap()): Unit = synchronized(this) {
    val columns = MetadataReader.COLUMNS
    sql("BEGIN IMMEDIATE")
    try {
        // Analyses whose recorded source signature no longer matches are discarded; unsigned ones get the current signature.
        val schedule =
            sql("SELECT id,start,source_signature FROM analysis WHERE media_id=${media.id}").let {
                (0 until it.length()).mapNotNull { index ->
                    val row = it.getJSONObject(index)
                    val signature = fingerprints[row.getString("start").toLong()]
                    val recorded = if (row.isNull("source_signature")) null else row.getString("source_signature")
                    // Example with fingerprints {0:"a"}: a row with start 0 and recorded "b"
                    // yields its id for deletion. With recorded null, it is stamped "a" and kept.
                    // A start missing from the map leaves the row untouched.
                    when {
                        signature == null -> null
                        recorded != null && recorded != signature -> row.getString("id")
                        recorded == null -> null
                        else -> null
                    }.also {
                        if (signature != null && recorded == null) sql("UPDATE analysis SET source_signature=${sqlQuote(signature)},source_freshness='baseline_unverified' WHERE id=${row.getString("id")}")
                    }
                }
            }
        if (schedule.isNotEmpty()) {
            val ids = schedule.joinToString(",")
            // The fulltext rows removed share their rowid with the deleted analysis ids. All jobs
            // for the media then restart as pending from checkpoint 0.
            sql("DELETE FROM fulltext WHERE rowid IN ($ids); DELETE FROM analysis WHERE id IN ($ids); UPDATE jobs SET state='pending',checkpoint=0 WHERE media_id=${media.id}")
        }
        // Null when the media has no annotation row or a NULL label; a blank label still overrides
        // the read value but is recorded as missing.
        val annotation = sql("SELECT place_label FROM user_annotations WHERE media_id=${media.id}").takeIf { it.length() > 0 }?.getJSONObject(0)?.takeUnless { it.isNull("place_label") }?.getString("place_label")
        // Mutable copies, so the label override does not change the caller's metadata.
        val status = metadata.status.toMutableMap()
        val sources = metadata.sources.toMutableMap()
        if (annotation != null) {
            status["user_place_label"] = if (annotation.isBlank()) "missing" else "present"
            sources["user_place_label"] = "User annotation"
        }
        // Numbers go in unquoted; any other value, booleans included, goes in as quoted text.
        fun literal(v: Any?) =
            when (v) {
                null -> "NULL"
                is Number -> v.toString()
                else -> sqlQuote(v.toString())
            }
        // Values follow the order of COLUMNS, matching the column list in the insert below.
        val values = columns.joinToString(",") { name -> literal(if (name == "user_place_label" && annotation != null) annotation else metadata.values[name]) }
        // INSERT OR REPLACE rewrites the whole row, so fields absent from metadata.values become
        // NULL. read_at_ms records the time of this save.
        sql("INSERT OR REPLACE INTO media_metadata(media_id,${columns.joinToString(",")},source_version,location_allowed,field_status,sources,read_at_ms) VALUES(${media.id},$values,${sqlQuote(metadata.sourceVersion)},${if (metadata.locationAllowed) 1 else 0},${sqlQuote(JSONObject(status).toString())},${sqlQuote(JSONObject(sources).toString())},${System.currentTimeMillis()})")
        sql("COMMIT")
    } catch (error: Exception) {
        // Rolling back undoes any source_signature stamps and deletions. The original exception is
        // then rethrown to the caller.
        sql("ROLLBACK")
        throw error
    }
}
