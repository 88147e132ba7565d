/*
 * Estimates the remaining indexing time from unfinished media and recent per-item timings, and
 * records those timings. indexEstimate adds up work units for accessible media whose job for the
 * profile is absent, pending or running. It then passes them, with up to the 64 most recent
 * timings for the profile's timing backend, to IndexTimeEstimator. recordIndexTiming inserts one
 * timing and then trims the table to the newest 1024 rows.
 */
@file:JvmName("IndexEstimateKt")

package dev.privalix.phovue

internal fun Store.indexEstimate(
    profile: String,
    backend: String,
    selected: Set<Long>? = null,
): IndexEstimate {
    // An empty selection adds AND 0, so no rows match. Null adds no filter.
    val selection = selected?.let {
        if (it.isEmpty()) " AND 0" else " AND m.id IN (${it.joinToString(",")})"
    }.orEmpty()
    val rows = sql("SELECT m.video,m.duration,COALESCE(j.checkpoint,0) checkpoint FROM media m LEFT JOIN jobs j ON j.media_id=m.id AND j.profile=${sqlQuote(profile)} WHERE m.accessible=1 AND (j.state IS NULL OR j.state IN ('pending','running'))$selection")
    var photos = 0L
    var videos = 0L
    for (index in 0 until rows.length()) {
        val row = rows.getJSONObject(index)
        val video = row.getString("video") == "1"
        val units = IndexTimeEstimator.units(
            video,
            row.getString("duration").toLong(),
            row.getString("checkpoint").toLong(),
        )
        if (video) videos += units else photos += units
    }
    val kind = InferencePolicy.timingBackend(backend)
    val timings = sql("SELECT video,elapsed FROM index_timings WHERE profile=${sqlQuote(profile)} AND backend=${sqlQuote(kind)} ORDER BY id DESC LIMIT 64")
    val photoSeconds = mutableListOf<Long>()
    val videoSeconds = mutableListOf<Long>()
    for (index in 0 until timings.length()) {
        val row = timings.getJSONObject(index)
        if (row.getString("video") == "1") {
            // Inserting at index 0 reverses the newest-first query, so each list ends up oldest
            // first.
            videoSeconds.add(0, row.getString("elapsed").toLong())
        } else photoSeconds.add(0, row.getString("elapsed").toLong())
    }
    return IndexTimeEstimator.estimate(photos, videos, photoSeconds, videoSeconds)
}

internal fun Store.recordIndexTiming(
    profile: String,
    backend: String,
    video: Boolean,
    elapsed: Long,
) {
    val kind = InferencePolicy.timingBackend(backend)
    sql("INSERT INTO index_timings(profile,backend,video,elapsed) VALUES(${sqlQuote(profile)},${sqlQuote(kind)},${if (video) 1 else 0},$elapsed); DELETE FROM index_timings WHERE id NOT IN (SELECT id FROM index_timings ORDER BY id DESC LIMIT 1024)")
}
