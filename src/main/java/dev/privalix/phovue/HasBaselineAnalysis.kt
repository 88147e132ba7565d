/*
 * Reports whether the media has an analysis row with baseline_unverified freshness, judged by a
 * non-empty query result.
 */
package dev.privalix.phovue

internal fun hasBaselineAnalysis(app: PhovueApp, media: Media) =
    app.store.sql("SELECT id FROM analysis WHERE media_id=" + media.id + " AND source_freshness='baseline_unverified' LIMIT 1").length() > 0
