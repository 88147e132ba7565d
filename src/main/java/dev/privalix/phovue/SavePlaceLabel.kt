package dev.privalix.phovue

import androidx.compose.runtime.MutableState

/**
 * Reads the label text once, at call time, and stores it for this media.
 */
private fun savePlaceLabel(app: PhovueApp, media: Media, labelState: MutableState<String>) = setPlaceLabel(app.store, media.id, labelState.value)
