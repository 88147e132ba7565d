package dev.privalix.phovue

/**
 * Remaining work units, optional seconds bounds and a sample count.
 */
data class IndexEstimate(
    val remainingUnits: Long = 0, val seconds: Long? = null,
    val upperSeconds: Long? = null, val samples: Int = 0,
    val videoExtrapolated: Boolean = false,
)
