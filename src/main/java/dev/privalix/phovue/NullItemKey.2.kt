package dev.privalix.phovue

/**
 * Gives null for every item; the Void? type admits no other value.
 */
val NullItemKey: (Any) -> Void? = { null }
