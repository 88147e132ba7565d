/*
 * Holds one item's original metadata and flattens it, with status, source and location-permission
 * fields, into a single JSON object.
 */
package dev.privalix.phovue

import org.json.JSONObject

data class OriginalMetadata(
    val values: Map<String, Any?>,
    val status: Map<String, String>,
    val sources: Map<String, String>,
    val sourceVersion: String,
    val locationAllowed: Boolean
) {
    fun json(): JSONObject = JSONObject().apply {
        // Null values become JSONObject.NULL so the key stays present instead of being dropped by
        // put.
        values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        put("field_status", JSONObject(status))
        put("sources", JSONObject(sources))
        put("source_version", sourceVersion)
        put("location_allowed", locationAllowed)
    }
}
