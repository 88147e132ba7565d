/*
 * Reads from the store how many of the selected ids are indexed and the index estimate for the
 * current backend, then writes both into Compose state on the main thread. It also reports through
 * the callback whether the whole selection is done.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IndexProgressRefresh(
    private val app: PhovueApp,
    private val profile: String,
    private val ids: Set<Long>,
    private val backend: State<String>,
    private val onCompletionChanged: (Boolean) -> Unit,
    private val completed: MutableIntState,
    private val estimate: MutableState<IndexEstimate?>,
) {
    suspend operator fun invoke() {
        val done = app.store.completedInSelection(profile, ids)
        val eta = app.store.indexEstimate(profile, backend.value, ids)
        // Compose state is updated on the main thread
        withContext(Dispatchers.Main) {
            completed.intValue = done
            estimate.value = eta
            // An empty selection never counts as complete, even though 0 equals 0; three ids with
            // three done gives true.
            onCompletionChanged(ids.isNotEmpty() && done == ids.size)
        }
    }
}
