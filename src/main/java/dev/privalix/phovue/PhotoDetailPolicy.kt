/*
 * Holds pure decision helpers for the detail screen. One filters stored analysis rows down to
 * those with usable content; the others detect screenshots, camera data and location data, which
 * together decide whether the info card appears.
 */
package dev.privalix.phovue

import org.json.JSONArray
import org.json.JSONObject

object PhotoDetailPolicy {
    fun insightRows(raw: String): String {
        // Keeps only rows whose payload has a caption, OCR text, scene type or tags.
        val usable = JSONArray()
        val rows = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val payload = runCatching { JSONObject(row.getString("raw")) }.getOrNull() ?: continue
            // Example: a row whose payload has an empty caption and an empty tags array is
            // dropped, while one with scene_type set is kept.
            if (listOf("caption", "ocr_text", "scene_type").any { payload.optString(it).isNotBlank() } || (payload.optJSONArray("tags")?.length() ?: 0) > 0) usable.put(row)
        }
        // An empty string rather than "[]" lets callers test the result with isBlank.
        return if (usable.length() == 0) "" else usable.toString()
    }

    fun isScreenshot(item: Media): Boolean =
        listOf(item.name, item.album).any {
            it.contains("screenshot", ignoreCase = true) || it.contains("screen_capture", ignoreCase = true) || "截屏" in it || "截图" in it
        }

    fun hasLocation(metadata: JSONObject?): Boolean = metadata != null &&
        ((!metadata.isNull("latitude") && !metadata.isNull("longitude")) || metadata.optString("user_place_label").let { it.isNotBlank() && it != "null" })

    fun hasCamera(metadata: JSONObject?): Boolean = metadata != null && listOf("device_make", "device_model", "lens_model", "iso", "exposure_seconds")
        .any { metadata.optString(it).let { value -> value.isNotBlank() && value != "null" } }

    fun showInfo(item: Media, metadata: JSONObject?): Boolean =
        !isScreenshot(item) || hasCamera(metadata) || hasLocation(metadata)
}
