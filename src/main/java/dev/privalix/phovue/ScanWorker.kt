/*
 * Runs the application's scan as a WorkManager job and reports success whenever scan returns
 * normally, with no retry or failure result.
 */
package dev.privalix.phovue

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ScanWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        (applicationContext as PhovueApp).scan()
        return Result.success()
    }
}
