package dev.privalix.phovue

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception but cancellation marks E5 failed, and finally clears loading, so controls
 * re-enable on every path.
 */
internal suspend fun verifyE5Guarded(app: PhovueApp, loading: MutableState<Boolean>) {
  loading.value = true
  try {
    withContext(Dispatchers.IO) { verifyE5(app) }
  } catch (err: CancellationException) {
    throw err
  } catch (err: Exception) {
    Log.w("ModelManager", "Shared search verification failed")
    app.models.state("E5", "failed")
  } finally {
    loading.value = false
  }
}
