/*
 * Holds total and completed index counts; completed must lie within 0..total.
 */
package dev.privalix.phovue

data class IndexSummary(val total: Int = 0, val completed: Int = 0) {
    val pending get() = total - completed
    init {
        require(total >= 0 && completed in 0..total)
    }
}
