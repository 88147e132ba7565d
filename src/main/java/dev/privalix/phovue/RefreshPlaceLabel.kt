/*
 * Saves the place label on the IO dispatcher, then, back on the caller's context, increments
 * metadataRevision and sets openState to false.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshPlaceLabel(app: PhovueApp, media: Media, labelState: MutableState<String>, openState: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { savePlaceLabel(app, media, labelState) }
    app.metadataRevision.value += 1
    openState.value = false
}
