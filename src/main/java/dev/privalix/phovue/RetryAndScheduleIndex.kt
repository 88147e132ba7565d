/*
 * Retries store work with the current model, or "2B" when none is set, then schedules indexing for
 * the media the current index scope selects.
 */
package dev.privalix.phovue

internal class RetryAndScheduleIndex(private val app: PhovueApp) {
    suspend operator fun invoke() {
        app.store.retry(app.models.current.value ?: "2B")
        app.scheduleIndex(app.indexScope.value.select(app.store.media()))
    }
}
