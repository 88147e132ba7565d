/*
 * Deletes one model by id, logging rather than rethrowing any Exception.
 */
package dev.privalix.phovue

import android.util.Log
import androidx.compose.runtime.MutableState

internal suspend fun deleteModel(app: PhovueApp, id: String, loading: MutableState<Boolean>) {
  try {
    app.models.delete(id)
  } catch (err: Exception) {
    Log.w("ModelManager", "Model deletion needs retry")
  } finally {
    // Runs on success and on failure, so loading is always reset.
    loading.value = false
  }
}
