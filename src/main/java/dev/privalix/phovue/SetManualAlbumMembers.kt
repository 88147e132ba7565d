package dev.privalix.phovue

import androidx.compose.runtime.MutableState

/**
 * Only the store changes; the selection, picker flag and revision are left untouched.
 */
suspend fun setManualAlbumMembers(
    app: PhovueApp,
    id: String,
    picker: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) {
    // In picker mode the selection is added to the album, otherwise it is removed.
    if (picker.value) app.store.addAlbumMembers(id, selected.value)
    else app.store.removeAlbumMembers(id, selected.value)
}
