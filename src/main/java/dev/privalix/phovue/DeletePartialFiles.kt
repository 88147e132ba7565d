/*
 * Deletes an artifact's .part and .etag files; the result reports only the .etag deletion.
 */
package dev.privalix.phovue

import java.io.File

private fun deletePartialFiles(models: Models, id: String, file: Artifact): Boolean {
    File(models.dir(id), file.name + ".part").delete()
    return File(models.dir(id), file.name + ".etag").delete()
}
