/*
 * Downloads all packages of one requested model as a WorkManager foreground job, resuming partial
 * files and keeping the model's disk reservation in step with what remains to be fetched. doWork
 * checks storage, walks each package's files and hands each one to download, which streams into a
 * ".part" file, renames it when complete and reports progress through a callback. Afterwards the
 * model is marked pending, paused on cancellation or failed with a reason, and the reservation is
 * released once the try block has started.
 */
package dev.privalix.phovue

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ModelDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val models = (applicationContext as PhovueApp).models
        // This early return comes before the try, so a missing "model" input changes no state and
        // releases no reservation.
        val id = inputData.getString("model") ?: return@withContext Result.failure()
        try {
            check(models.capacity(id, false).storageEligible) { "Insufficient disk space after accounting for active reservations" }
            setForeground(notification()); models.state(id, "downloading")
            val packages = models.packageSpecs(id)
            val total = packages.sumOf { it.bytes }
            models.refreshDownloads()
            // Per file, takes the larger of the finished file and the ".part" file, capped at the
            // declared size; a 100-byte file with 40 bytes in ".part" counts 40 towards total.
            fun aggregate() = packages.sumOf { package_ -> package_.files.sumOf { file ->
                maxOf(File(models.dir(package_.id), file.name).length(), File(models.dir(package_.id), file.name + ".part").length()).coerceAtMost(file.bytes)
            } }
            packages.forEach { package_ ->
                models.state(id, "downloading")
                // Dependency packages that are already verified keep their state.
                if (package_.id != id && !models.verified(package_.id)) models.state(package_.id, "downloading")
                package_.files.forEach { file ->
                    models.artifactLock(file.sha256) { download(models, id, package_, file) {
                        models.progress.update { it + (id to aggregate().toFloat() / total) }
                        models.recordProgress(id, package_.id, file.name)
                    } }
                }
                // Verification runs once every file of the package is on disk.
                if (!models.verified(package_.id)) models.verify(package_.id)
            }
            models.state(id, "pending")
            Result.success()
        } catch (e: CancellationException) {
            // Other packages still marked downloading are paused too, and the exception is
            // rethrown so the worker ends as cancelled.
            models.state(id, "paused"); models.packageSpecs(id).filter { it.id != id && models.state(it.id) == "downloading" }.forEach { models.state(it.id, "paused") }; throw e
        } catch (e: Exception) { Log.e("ModelDownload", "Model download failed", e); val reason = when { e.message.orEmpty().contains("disk", true) || e.message.orEmpty().contains("space", true) -> "storage"; e.message.orEmpty().contains("SHA", true) || e.message.orEmpty().contains("hash", true) || e.message.orEmpty().contains("checksum", true) -> "checksum"; e is IOException -> "network"; else -> "unknown" }
            models.state(id, "failed", reason); models.packageSpecs(id).filter { it.id != id && models.state(it.id) == "downloading" }.forEach { models.state(it.id, "failed", reason) }; Result.failure() } finally { models.releaseReservation(id) }
    }

    private suspend fun download(models: Models, id: String, package_: ModelSpec, file: Artifact, onProgress: () -> Unit) {
        // An already complete file needs no transfer, so its reservation drops to zero.
        val destination = File(models.dir(package_.id), file.name); if (destination.length() == file.bytes) { models.updateReservation(id, file.sha256, 0); return }
        val temporary = File(models.dir(package_.id), "${file.name}.part"); val etagFile = File(models.dir(package_.id), "${file.name}.etag"); var offset = temporary.length()
        check(offset <= file.bytes) { "Invalid partial artifact; cancel and clean before retrying" }
        // A full-length ".part" file only needs its rename, with no request.
        if (offset == file.bytes) { check(temporary.renameTo(destination)); models.updateReservation(id, file.sha256, 0); return }
        // Only HTTPS Hugging Face hosts are accepted, also for every redirect target.
        fun open(source: String): HttpURLConnection { var url = URL(source); repeat(8) {
            // Redirects are followed by hand so this check applies to every hop, up to eight.
            require(url.protocol == "https" && (url.host == "huggingface.co" || url.host.endsWith(".huggingface.co") || url.host == "hf.co" || url.host.endsWith(".hf.co"))) { "Unapproved model distribution endpoint" }
            // With a saved ETag, If-Range makes the server send the whole file instead of a range
            // if the content changed.
            val connection = (url.openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 30_000; readTimeout = 30_000; if (offset > 0) { setRequestProperty("Range", "bytes=$offset-"); if (etagFile.exists()) setRequestProperty("If-Range", etagFile.readText()) } }
            // Any non-redirect status, errors included, is returned for the caller to judge.
            if (connection.responseCode !in listOf(301, 302, 303, 307, 308)) return connection
            // A relative Location is resolved against the current URL.
            val location = connection.getHeaderField("Location"); connection.disconnect(); url = URL(url, location)
        }; error("Too many model distribution redirects") }
        var connection = open(file.url)
        // On restart the reservation goes back to the full file size and capacity is checked again
        // before the second request.
        try {
            // Discard the partial file and request the whole artifact again.
            if (DownloadResume.shouldRestart(offset, connection.responseCode, connection.getHeaderField("Content-Range"), file.bytes)) { connection.disconnect(); offset = 0; FileOutputStream(temporary, false).close(); models.updateReservation(id, file.sha256, file.bytes); check(models.capacity(id, false).storageEligible) { "Insufficient disk space to restart artifact transfer" }; connection = open(file.url) }
            DownloadResume.shouldRestart(offset, connection.responseCode, connection.getHeaderField("Content-Range"), file.bytes)
            // The ETag is kept for If-Range on a later resume.
            connection.getHeaderField("ETag")?.let { etagFile.writeText(it) }
            var lastReservationUpdate = 0L
            // Appends when resuming; otherwise truncates.
            connection.inputStream.buffered().use { input -> FileOutputStream(temporary, offset > 0).use { output ->
                val buffer = ByteArray(256 * 1024); while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; currentCoroutineContext().ensureActive(); output.write(buffer, 0, read)
                    // At most every 500 ms, the reservation is set to the bytes still missing: a
                    // 1,000-byte file with 300 written reserves 700.
                    val now = SystemClock.elapsedRealtime(); if (now - lastReservationUpdate > 500) { lastReservationUpdate = now; check(models.capacity(id, false).storageEligible) { "Disk headroom fell below the reserved requirement" }; models.updateReservation(id, file.sha256, file.bytes - temporary.length()); onProgress() } } } }
            // A short stream fails here but keeps ".part", so the next run resumes from its
            // length.
            check(temporary.length() == file.bytes) { "Incomplete artifact; the partial download was retained" }
            check(temporary.renameTo(destination)) { "Unable to commit the downloaded artifact" }; models.updateReservation(id, file.sha256, 0); onProgress()
        } finally { connection.disconnect() }
    }

    private fun notification(): ForegroundInfo {
        val channel = "downloads"; applicationContext.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(channel, applicationContext.getString(R.string.model_download_channel), NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, channel).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Phovue").setContentText(applicationContext.getString(R.string.download_notification)).setOngoing(true).build()
        // The data sync type is passed with the fixed notification id so the job runs as a
        // foreground service.
        return ForegroundInfo(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
