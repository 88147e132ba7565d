/*
 * Fetches a media item's stored original metadata as a JSON object, or null.
 */
package dev.privalix.phovue

import org.json.JSONObject

internal fun loadOriginalMetadata(app: PhovueApp, media: Media): JSONObject? = app.store.originalMetadata(media.id)
