/*
 * Decides whether a device can host a named model by judging memory and storage separately, and
 * returns both verdicts with the space budget and the required free storage in a
 * CapacityAssessment. The assess method first rejects unknown models and negative or inconsistent
 * figures. It then merges artifact demands by hash and adds space held by other artifacts. Storage
 * is compared with the larger of an admission floor and the budget's own requirement.
 */
package dev.privalix.phovue

object ResourceBudget {
    const val MIB = 1024L * 1024L
    const val GIB = 1024L * MIB
    const val RUNTIME_CACHE = 512L * MIB
    const val TEMP_PER_DOWNLOAD = 0L
    const val SAFETY = GIB
    const val INDEX_HEADROOM = 512L * MIB

    fun assess(
        model: String,
        device: DeviceSnapshot,
        artifacts: List<ArtifactDemand>,
        otherReserved: Map<String, Long> = emptyMap(),
        otherDownloads: Int = 0,
        compilerCache: Long = 0L,
        admission: Boolean = true,
    ): CapacityAssessment {
        // A model name outside this set throws IllegalArgumentException, so every new model needs
        // its memory and floor cases added below.
        require(model in setOf("Q25-3B", "2B", "4B", "8B", "E5", "EG2", "EG2-NPU"))
        require(
            listOfNotNull(
                device.totalRam,
                device.availableRam,
                device.freeStorage,
            ).all { it >= 0L },
        )
        // When either RAM figure is null, this check passes.
        require(device.totalRam?.let { total ->
            device.availableRam?.let { available -> available <= total }
        } ?: true)
        require(
            otherReserved.values.all { it >= 0L } &&
                otherDownloads >= 0 &&
                compilerCache >= 0L,
        )

        // Demands that share a hash count once, at their largest remaining size: remaining sizes
        // of 100 and 300 for one hash add 300.
        val currentByHash = artifacts.groupBy { it.hash }
            .mapValues { (_, values) -> values.maxOf(ArtifactDemand::remaining) }
        val updatedModel = currentByHash.values.sum()
        // Reservations keyed by a hash already in the current demands are dropped, so the same
        // artifact is not counted twice.
        val previousModel = otherReserved
            .filterKeys { it !in currentByHash }
            .values
            .sum()
        val budget = SpaceBudget(
            updatedModel,
            previousModel,
            otherDownloads * TEMP_PER_DOWNLOAD,
            INDEX_HEADROOM,
            compilerCache,
            RUNTIME_CACHE,
            SAFETY,
        )
        val requiredMemory = when (model) {
            "Q25-3B" -> 8L * GIB
            "2B" -> 8L * GIB
            "4B" -> 12L * GIB
            "8B" -> 24L * GIB
            else -> 2L * GIB
        }
        val requiredAvailable = when (model) {
            "Q25-3B" -> 4L * GIB
            "2B" -> 3L * GIB
            "4B" -> 6L * GIB
            "8B" -> 12L * GIB
            else -> 512L * MIB
        }
        // A null RAM figure becomes -1, so unknown memory always fails. For example, "4B" on 16
        // GiB total with 5 GiB available fails, because it needs 6 GiB available.
        val memoryEligible = device.arm64 &&
            (device.totalRam ?: -1L) >= requiredMemory &&
            (device.availableRam ?: -1L) >= requiredAvailable
        // Admission requires a per-model floor, or a small one when nothing is left to download.
        val minimum = when {
            !admission -> 0L
            updatedModel == 0L -> 2L * GIB
            else -> when (model) {
                "Q25-3B" -> 4L * GIB
                "2B" -> 4L * GIB
                "4B" -> 5L * GIB
                "8B" -> 8L * GIB
                else -> 0L
            }
        }
        // For example, "8B" whose budget asks for 3 GiB still needs 8 GiB free, and with admission
        // off only the budget counts.
        val requiredFree = maxOf(minimum, budget.requiredAdditional)
        val storageEligible = (device.freeStorage ?: -1L) >= requiredFree

        return CapacityAssessment(
            device,
            memoryEligible,
            storageEligible,
            budget,
            requiredFree,
        )
    }
}
