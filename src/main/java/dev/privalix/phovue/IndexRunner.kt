/*
 * Runs indexing under the app's index mutex, one session at a time, on the IO dispatcher; active
 * is volatile so other threads see its updates.
 */
package dev.privalix.phovue

import androidx.work.ListenableWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IndexRunner(internal val app: PhovueApp) {
    @Volatile
    var active = false
        internal set

    suspend fun run(requestedIds: Set<Long>? = null): ListenableWorker.Result = app.indexMutex.withLock {
        withContext(Dispatchers.IO) { run(this@IndexRunner, requestedIds) }
    }
}
