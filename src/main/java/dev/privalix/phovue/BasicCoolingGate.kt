package dev.privalix.phovue

import android.os.PowerManager

/**
 * beganMs starts the ten-minute deadline.
 */
class BasicCoolingGate(private val beganMs: Long) {
    private var coolReadings = 0

    fun observe(snapshot: ResourceSnapshot, nowMs: Long): CoolingDecision {
        // Checks every limit except heat; gives up after ten minutes of waiting.
        if (ResourcePolicy.blocked(snapshot.copy(thermalStatus = PowerManager.THERMAL_STATUS_NONE), true) ||
            nowMs - beganMs >= 10 * 60 * 1_000L
        ) return CoolingDecision.STOP

        // Any reading above LIGHT resets the count, so RESUME needs two consecutive cool readings.
        coolReadings = if (snapshot.thermalStatus <= PowerManager.THERMAL_STATUS_LIGHT) coolReadings + 1 else 0
        return if (coolReadings >= 2) CoolingDecision.RESUME else CoolingDecision.WAIT
    }
}
