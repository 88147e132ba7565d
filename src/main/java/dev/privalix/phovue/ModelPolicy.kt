/*
 * Recommends a model id from device memory, free storage and installed models, trying 4B before
 * 2B.
 */
package dev.privalix.phovue

object ModelPolicy {
    const val GIB = 1L shl 30
    fun recommend(r: Resources): String? {
        require(r.total >= 0 && r.available >= 0 && r.available <= r.total && r.storage >= 0 && r.installed.all { it == "2B" || it == "4B" })
        if (!r.arm64) return null
        // (model id, minimum total memory in GiB, minimum available memory in GiB)
        val candidates = listOf(Triple("4B", 12L, 6L), Triple("2B", 8L, 3L))
        // Example: 16 GiB total, 8 available, 4 GiB storage, nothing installed; 4B needs 5 GiB
        // storage and fails, so 2B is returned.
        return candidates.firstOrNull { (id, total, available) ->
            r.total >= total * GIB && r.available >= available * GIB &&
                    r.storage >= (if (id in r.installed) 2 else if (id == "4B") 5 else 4) * GIB
        }?.first
    }
}
