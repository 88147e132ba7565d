/*
 * Writes the label state's current text as the media's place label.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState

internal fun savePlaceLabel(app: PhovueApp, media: Media, labelState: MutableState<String>) = app.store.setPlaceLabel(media.id, labelState.value)
