/*
 * Holds fixed thresholds that decide whether heavy work should wait, based on a ResourceSnapshot.
 */
package dev.privalix.phovue

import android.os.PowerManager

object ResourcePolicy {
    const val MIN_AVAILABLE_MIB = 1024L + 512L
    const val MAX_APP_PSS_MIB = 3072L
    const val INFERENCE_TIMEOUT_MS = 90_000L
    const val SESSION_UNITS = 20
    const val SESSION_MS = 10 * 60_000L

    /**
     * Any one condition blocks. Basic mode tolerates heat up to just below SEVERE. An unknown
     * battery level of -1 never blocks through the battery rule.
     */
    fun blocked(snapshot: ResourceSnapshot, basic: Boolean = false): Boolean =
        snapshot.availableMiB < MIN_AVAILABLE_MIB ||
            snapshot.appPssMiB >= MAX_APP_PSS_MIB ||
            snapshot.thermalStatus >= (if (basic) PowerManager.THERMAL_STATUS_SEVERE
            else PowerManager.THERMAL_STATUS_MODERATE) ||
            snapshot.powerSave ||
            (!snapshot.charging && snapshot.batteryPercent in 0..24)

    /**
     * This is true only when heat is the sole reason: the same snapshot with thermal status reset
     * to NONE must pass.
     */
    fun thermalOnly(snapshot: ResourceSnapshot, basic: Boolean = true): Boolean =
        blocked(snapshot, basic) &&
            !blocked(snapshot.copy(thermalStatus = PowerManager.THERMAL_STATUS_NONE), basic)

    fun basicDelayMs(thermal: Int): Long =
        when {
            thermal >= PowerManager.THERMAL_STATUS_MODERATE -> 2500L
            thermal == PowerManager.THERMAL_STATUS_LIGHT -> 1000L
            else -> 500L
        }
}
