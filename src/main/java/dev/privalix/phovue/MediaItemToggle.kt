/*
 * Builds a click handler for a media item that toggles its id in picker or removal mode and
 * otherwise opens it for viewing.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState

fun mediaItemToggle(
    item: Media,
    picker: MutableState<Boolean>,
    removing: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    viewing: MutableState<Media?>,
): () -> Unit = {
    if (picker.value || removing.value) {
        // States are read at click time, so mode changes after building still apply.
        selected.value =
            if (selected.value.contains(item.id)) {
                selected.value - item.id
            } else {
                selected.value + item.id
            }
    } else {
        viewing.value = item
    }
}
