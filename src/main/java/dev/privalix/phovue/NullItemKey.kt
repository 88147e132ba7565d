package dev.privalix.phovue

/**
 * Returns null for every argument, including null, so every item gets a null key.
 */
internal object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
