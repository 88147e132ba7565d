/*
 * Hands the name state's current text to the store's album rename.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState

fun applyAlbumRename(
    app: PhovueApp,
    id: String,
    name: MutableState<String>,
) {
    app.store.renameAlbum(id, name.value)
}
