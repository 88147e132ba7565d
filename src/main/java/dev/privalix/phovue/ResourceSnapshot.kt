/*
 * Holds a point-in-time reading of memory in MiB and of power state; batteryPercent is -1 when
 * unknown.
 */
package dev.privalix.phovue

data class ResourceSnapshot(
    val availableMiB: Long,
    val appPssMiB: Long,
    val thermalStatus: Int,
    val batteryPercent: Int,
    val charging: Boolean,
    val powerSave: Boolean,
)
