/*
 * Writes the store export as UTF-8 to uri, skipping it when no stream opens.
 */
package dev.privalix.phovue

import android.content.Context
import android.net.Uri

internal suspend fun writeExport(context: Context, uri: Uri, app: PhovueApp) {
    context.contentResolver.openOutputStream(uri)?.use { s ->
        s.write(app.store.export().toByteArray(Charsets.UTF_8))
    }
}
