package dev.privalix.phovue

import android.os.SystemClock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Pauses indexing when resources run short or the session has run for ten minutes; checks every two seconds.
internal suspend fun IndexRunner.watchResources(sessionStartedAt: Long) {
    while (currentCoroutineContext().isActive) {
        // Publishes every snapshot before checking it, so observers see the reading that caused a
        // pause.
        val snapshot = app.readResources().also { app.resources.value = it }
        if (ResourcePolicy.blocked(snapshot)) {
            app.pauseIndex()
            app.indexStatus.value = app.getString(R.string.resource_guard_pause)
            break
        }
        // sessionStartedAt must also come from elapsedRealtime, or this difference means nothing.
        if (SystemClock.elapsedRealtime() - sessionStartedAt >= ResourcePolicy.SESSION_MS) {
            app.pauseIndex()
            app.indexStatus.value = app.getString(R.string.index_batch_paused)
            break
        }
        delay(2_000L)
    }
}
