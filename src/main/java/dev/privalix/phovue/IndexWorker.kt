/*
 * Runs media indexing as WorkManager work promoted to a foreground data-sync service with a
 * low-importance ongoing notification. doWork enters the foreground first, then passes the
 * optional set of media IDs from the input data to IndexRunner and returns its result; an
 * IllegalStateException anywhere on that path turns into a retry.
 */
package dev.privalix.phovue

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class IndexWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as PhovueApp
        return try {
            setForeground(getForegroundInfo())
            // A missing "media_ids" array becomes null and is passed on unchanged.
            IndexRunner(app).run(inputData.getLongArray("media_ids")?.toSet())
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not turned into a retry.
            throw e
        } catch (e: IllegalStateException) {
            // InferenceUnavailableException subclasses IllegalStateException, so it also leads
            // here.
            Log.w("MediaIndexer", "Background foreground start deferred", e)
            Result.retry()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Recreating an existing channel only updates it, so this is harmless on repeated calls.
        applicationContext.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("index", applicationContext.getString(R.string.index_channel), NotificationManager.IMPORTANCE_LOW)
        )
        return ForegroundInfo(
            42,
            NotificationCompat.Builder(applicationContext, "index")
                .setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setContentTitle(applicationContext.getString(R.string.index_notification))
                .setContentText(applicationContext.getString(R.string.offline_body))
                .setOngoing(true)
                .build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }
}
