/*
 * Runs the album rename on the IO dispatcher and reports the outcome through the rename and failed
 * flags.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameManualAlbum(
    app: PhovueApp,
    id: String,
    name: MutableState<String>,
    rename: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            applyAlbumRename(app, id, name)
        }
    }
    // Any exception, cancellation included, skips this and sets failed instead, leaving rename
    // open and the revision unchanged.
    if (result.isSuccess) {
        rename.value = false
        app.metadataRevision.value++
    }
    result.exceptionOrNull()?.let {
        failed.value = true
    }
}
