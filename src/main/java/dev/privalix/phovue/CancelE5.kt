/*
 * Asks app.models to cancel and clean the model with id "E5".
 */
package dev.privalix.phovue

internal suspend fun cancelE5(app: PhovueApp) {
  app.models.cancelAndClean("E5")
}
