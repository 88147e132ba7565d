/*
 * Marks inference as unavailable, as a kind of IllegalStateException.
 */
package dev.privalix.phovue

class InferenceUnavailableException(message: String) : IllegalStateException(message)
