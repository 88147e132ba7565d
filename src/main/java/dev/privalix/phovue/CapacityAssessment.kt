package dev.privalix.phovue

/**
 * Immutable device-capacity evidence captured at one decision boundary.
 */
data class CapacityAssessment(
    val device: DeviceSnapshot,
    val memoryEligible: Boolean,
    val storageEligible: Boolean,
    val space: SpaceBudget,
    val requiredBytes: Long = space.requiredAdditional,
)
