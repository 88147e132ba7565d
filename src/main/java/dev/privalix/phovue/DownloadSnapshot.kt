/*
 * Holds one download progress reading and derives display values, and rejects a non-positive total
 * or an out-of-range count when built.
 */
package dev.privalix.phovue

data class DownloadSnapshot(
    val state: String,
    val downloaded: Long,
    val total: Long,
    val fileName: String = "",
    val bytesPerSecond: Long = 0,
    val error: String = "",
) {
    init { require(total > 0 && downloaded in 0..total && bytesPerSecond >= 0) }
    /**
     * Also true at 0 or full bytes while downloading, waiting or verifying.
     */
    val showProgress: Boolean get() = downloaded in 1 until total || state in setOf("downloading", "waiting", "verifying")
    val fraction: Float get() = downloaded.toFloat() / total
    /**
     * 250 of 1000 gives 25.
     */
    val percent: Int get() = (downloaded.toDouble() / total * 100).toInt().coerceIn(0, 100)
}
