/*
 * Builds a ResourceSnapshot from system services, covering free memory, the PSS of this process
 * plus the inference process, thermal status, battery level and charging, and power-save mode.
 */
@file:JvmName("ResourcePolicyKt")

package dev.privalix.phovue

import android.app.ActivityManager
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Debug
import android.os.PowerManager

fun PhovueApp.readResources(): ResourceSnapshot {
    val activityManager = getSystemService(ActivityManager::class.java)
    val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
    // A missing process id or a failing lookup adds 0. totalPss is in KiB, so dividing by 1024
    // gives MiB.
    val engine = inference.processId.takeIf { it > 0 }?.let {
        runCatching {
            activityManager.getProcessMemoryInfo(intArrayOf(it)).first().totalPss.toLong() / 1024L
        }.getOrDefault(0L)
    } ?: 0L
    // Registering a null receiver returns the sticky battery intent without subscribing.
    val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val power = getSystemService(PowerManager::class.java)
    return ResourceSnapshot(
        availableMiB = memory.availMem / ResourceBudget.MIB,
        appPssMiB = Debug.getPss() / 1024L + engine,
        thermalStatus = power.currentThermalStatus,
        batteryPercent = battery?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // A level of 45 on a scale of 50 gives 90, and invalid extras give -1.
            if (level >= 0 && scale > 0) level * 100 / scale else -1
        } ?: -1,
        charging = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1).let {
            it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
        },
        powerSave = power.isPowerSaveMode,
    )
}
