/*
 * Writes the album's members on the IO dispatcher, then leaves picker and removal mode and clears
 * the selection.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishManualAlbumRemoval(
    app: PhovueApp,
    id: String,
    picker: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    removing: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        setManualAlbumMembers(app, id, picker, selected)
    }
    picker.value = false
    removing.value = false
    selected.value = emptySet()
    // Incremented only after the IO work returns, so readers keyed on it reload after the write.
    app.metadataRevision.value++
}
