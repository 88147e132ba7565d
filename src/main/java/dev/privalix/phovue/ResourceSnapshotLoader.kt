/*
 * Suspending callable that returns the application's current ResourceSnapshot from readResources.
 */
package dev.privalix.phovue

internal class ResourceSnapshotLoader(private val app: PhovueApp) {
    suspend operator fun invoke(): ResourceSnapshot = app.readResources()
}
