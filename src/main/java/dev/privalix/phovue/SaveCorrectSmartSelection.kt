/*
 * Saves the selected categories for the media on the IO dispatcher, bumps the metadata revision,
 * then sets open to false.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCorrectSmartSelection(
    app: PhovueApp,
    media: Media,
    selected: MutableState<Set<String>>,
    open: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        app.store.setSmartCategories(media.id, selected.value)
    }
    ++app.metadataRevision.value
    open.value = false
}
