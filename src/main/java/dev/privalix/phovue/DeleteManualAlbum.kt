/*
 * Deletes the album on the IO dispatcher, bumps the metadata revision, then calls back.
 */
package dev.privalix.phovue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteManualAlbum(app: PhovueApp, back: () -> Unit, id: String) {
    withContext(Dispatchers.IO) { app.store.deleteAlbum(id) }
    ++app.metadataRevision.value
    back()
}
