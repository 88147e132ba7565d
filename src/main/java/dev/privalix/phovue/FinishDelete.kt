/*
 * Declares a private function whose body does nothing and returns Unit.
 */
package dev.privalix.phovue

private fun finishDelete() = Unit
