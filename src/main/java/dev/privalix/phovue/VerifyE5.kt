/*
 * Verifies model "E5" through app.models, letting any exception reach the caller.
 */
package dev.privalix.phovue

internal suspend fun verifyE5(app: PhovueApp) {
  app.models.verify("E5")
}
