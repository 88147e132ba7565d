/*
 * Holds RAM and free-storage readings, each nullable, plus an arm64 flag that defaults to true.
 */
package dev.privalix.phovue

data class DeviceSnapshot(
    val totalRam: Long?,
    val availableRam: Long?,
    val freeStorage: Long?,
    val arm64: Boolean = true,
)
