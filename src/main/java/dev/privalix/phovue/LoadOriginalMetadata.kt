package dev.privalix.phovue

import org.json.JSONObject

/**
 * Looks up the stored original metadata by the media's id only.
 */
private fun loadOriginalMetadata(app: PhovueApp, media: Media): JSONObject = originalMetadata(app.store, media.id)
