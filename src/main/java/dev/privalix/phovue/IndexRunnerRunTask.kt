/*
 * Runs one indexing pass for an IndexRunner. In basic-search mode it hands the scope to the visual
 * index. Otherwise it walks the store's pending items for the current model profile. It decodes
 * one frame per image, or one frame every 15 seconds for a video, asks the inference engine for
 * JSON analysis and saves each result through the store. Each item is marked running, then ends as
 * done, pending or failed. Memory and thermal state are checked before every item and every frame.
 * The shared indexing flags, the job handle and a watchdog coroutine are set up at the start and
 * always torn down in the outer finally.
 */
package dev.privalix.phovue

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.work.ListenableWorker
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun CoroutineScope.run(runner: IndexRunner, ids: Set<Long>?): ListenableWorker.Result {
    return with(runner) {
        // When ids is null, the "scoped" preference decides the scope: true reads the store's
        // saved selection, and false leaves scopedIds null.
        val scopedIds = ids ?: app.getSharedPreferences("index", Context.MODE_PRIVATE)
            .takeIf { it.getBoolean("scoped", false) }
            ?.let { app.store.selection() }
        if (app.basicSearch.value) {
            active = true
            // The finally resets active even when the visual index throws.
            return try {
                app.visual.index(scopedIds)
            } finally {
                active = false
            }
        }

        app.indexStarting.value = false
        // A missing profile fails the run. An active pause or memory release instead ends it as a
        // success.
        val profile = app.models.current.value ?: return ListenableWorker.Result.failure()
        if (app.paused || app.releasingMemory.value) return ListenableWorker.Result.success()
        active = true
        app.indexSelection.value = scopedIds
        app.indexing.value = true
        app.indexItemStarted.value = SystemClock.elapsedRealtime()
        app.indexStatus.value = app.getString(R.string.index_starting); app.indexJob = currentCoroutineContext()[Job]
        val indexStartedAt = SystemClock.elapsedRealtime()
        var processed = 0
        // The watchdog is launched in app.scope rather than this scope, so it is not a child of
        // this run and must be cancelled explicitly in the outer finally.
        val watchdog = app.scope.launch { watchResources(indexStartedAt) }
        try {
            val resources = app.readResources()
            // This check runs before the model is activated, so a blocked device never loads the
            // model.
            if (ResourcePolicy.blocked(resources)) { app.pauseIndex(); app.indexStatus.value = app.getString(R.string.resource_guard_pause); return ListenableWorker.Result.success() }
            if (!app.models.activate(profile)) return ListenableWorker.Result.failure()
            app.store.enqueue(profile)
            // For videos, offset is a resume position in milliseconds. For an image, offset 0
            // against duration 1 makes the frame loop run exactly once.
            for ((item, offset) in app.store.pending(profile, scopedIds)) {
                ensureActive(); if (app.paused) break
                val memory = app.getSystemService(ActivityManager::class.java)
                val info = ActivityManager.MemoryInfo().also(memory::getMemoryInfo)
                val thermal = app.getSystemService(PowerManager::class.java).currentThermalStatus
                // Indexing pauses when less than 1 GiB is available, memory is low, or thermal
                // status is moderate or worse.
                if (info.lowMemory || info.availMem < ResourceBudget.GIB || thermal >= PowerManager.THERMAL_STATUS_MODERATE) {
                    app.pauseIndex(); app.indexStatus.value = app.getString(R.string.resource_guard_pause); return ListenableWorker.Result.success()
                }
                app.store.state(item.id, profile, "running")
                var mediaRetriever: MediaMetadataRetriever? = null
                try {
                    // The retriever is released here on a failed setDataSource because
                    // mediaRetriever is not yet assigned, so the finally at the end of the item
                    // could not release it.
                    if (item.video) mediaRetriever = MediaMetadataRetriever().apply { try { setDataSource(app, Uri.parse(item.uri)) } catch (error: Exception) { release(); throw error } }
                    val step = 15_000L
                    // Clamping to 1 ms still yields one frame at position 0 for a video that
                    // reports zero duration.
                    val duration = if (item.video) item.duration.coerceAtLeast(1L) else 1L
                    // Example: a 40,000 ms video from offset 0 samples 0, 15,000 and 30,000, then
                    // stops at 40,000.
                    var position = offset.toLong()
                    while (position < duration) {
                        ensureActive(); if (app.paused) throw CancellationException()
                        // Resources are re-checked before every frame
                        memory.getMemoryInfo(info)
                        // The item is set back to pending before the early return, so it is not
                        // left in the running state.
                        if (info.lowMemory || info.availMem < ResourceBudget.GIB || app.getSystemService(PowerManager::class.java).currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE) { app.store.state(item.id, profile, "pending"); app.pauseIndex(); app.indexStatus.value = app.getString(R.string.resource_guard_pause); return ListenableWorker.Result.success() }
                        app.indexStatus.value = app.getString(R.string.analyzing, "${item.name}${if (item.video) " · ${durationLabel(position)}" else ""}")
                        app.indexItemStarted.value = SystemClock.elapsedRealtime()
                        val started = SystemClock.elapsedRealtime()
                        val frame = if (item.video) {
                            // Milliseconds are multiplied by 1000 because this call takes
                            // microseconds. The frame is scaled to fit within 640×640.
                            mediaRetriever!!.getScaledFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST, 640, 640)
                        } else ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(app.contentResolver, Uri.parse(item.uri))
                        ) { decoder, info, _ ->
                            val scale = 640.0 / maxOf(info.size.width, info.size.height)
                            // Example: a 4000×3000 image gives scale 0.16 and a 640×480 target.
                            // coerceAtLeast(1) keeps extreme aspect ratios from producing a zero
                            // side.
                            decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
                            // Software allocation gives a bitmap whose pixels can be read and
                            // compressed, which a hardware bitmap does not allow directly.
                            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        }
                        requireNotNull(frame) { "Unable to decode a representative frame" }
                        val fingerprint = MediaFingerprint.digest(frame)
                        // One fixed cache file is reused for every frame and deleted in the
                        // finally after each one.
                        val file = File(app.cacheDir, "analysis.jpg")
                        try {
                            file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                            // The fingerprint is computed and the JPEG is written before the
                            // bitmap is recycled, since neither is possible afterwards.
                            frame.recycle()
                            // Up to two attempts to get a reply holding valid analysis JSON
                            var json: String? = null
                            repeat(2) {
                                if (json != null) return@repeat
                                val raw = app.inference.describe(file.path)
                                ensureActive(); if (app.paused) throw CancellationException()
                                // The reply is cut from its first '{' to its last '}'. For
                                // example, "Result: {...} ok" becomes "{...}", which must then
                                // parse and contain caption, ocr_text and tags.
                                val start = raw.indexOf('{')
                                val end = raw.lastIndexOf('}')
                                if (start >= 0 && end > start) {
                                    val candidate = raw.substring(start, end + 1)
                                    if (runCatching { JSONObject(candidate).apply { getString("caption"); getString("ocr_text"); getJSONArray("tags") } }.isSuccess) json = candidate
                                }
                            }
                            val parsed = requireNotNull(json) { "Model returned invalid analysis JSON" }
                            // An image always gets 1, which ends its loop. A video is clamped to
                            // its end: position 30,000 in a 40,000 ms video gives 40,000, not
                            // 45,000.
                            val nextOffset = if (item.video) minOf(position + step, duration) else 1L
                            app.store.save(item, profile, position, nextOffset, parsed, SystemClock.elapsedRealtime() - started, fingerprint,
                                app.engineBackend.value)
                            app.store.recordIndexTiming(profile, app.engineBackend.value, item.video, SystemClock.elapsedRealtime() - started)
                            app.coverage.value = app.store.coverage(profile)
                            app.indexSummary.value = app.store.indexSummary(profile)
                            // At most one missing embedding is backfilled per frame. A failure is
                            // only logged and does not fail the item.
                            if (app.embedding.available()) runCatching {
                                backgroundInference {
                                    app.store.embedMissing(app.embedding, profile, 1)
                                }
                            }.onFailure {
                                Log.w("MediaIndexer", "Deferred text vector backfill", it)
                            }
                            position = nextOffset
                            processed++
                            if (processed >= ResourcePolicy.SESSION_UNITS) {
                                app.pauseIndex(); app.indexStatus.value = app.getString(R.string.index_batch_paused)
                                throw CancellationException("Batch complete")
                            }
                            // A 2-second pause separates consecutive frames.
                            delay(2_000)
                        } finally {
                            file.delete()
                        }
                    }
                    app.store.state(item.id, profile, "done")
                } catch (e: CancellationException) {
                    app.store.state(item.id, profile, "pending")
                    throw e
                } catch (e: InferenceUnavailableException) {
                    app.store.state(item.id, profile, "pending")
                    app.pauseIndex()
                    app.indexStatus.value = app.getString(R.string.inference_stopped)
                    // An unavailable engine becomes a cancellation, so the outer handler rethrows
                    // it instead of reporting failure.
                    throw CancellationException("Engine stopped")
                } catch (e: Exception) {
                    // Errors raised while pausing or cancelling are treated as interruptions, not
                    // analysis failures.
                    if (app.paused || !currentCoroutineContext().isActive) {
                        app.store.state(item.id, profile, "pending"); throw CancellationException("Indexing paused")
                    }
                    Log.e("MediaIndexer", "Media analysis failed", e)
                    // Only this path marks the item failed, and the loop then continues with the
                    // next item.
                    app.store.state(item.id, profile, "failed", e.message ?: "Analysis failed")
                } finally {
                    // The retriever is released on every outcome, including success, cancellation
                    // and failure.
                    mediaRetriever?.release()
                }
            }
            app.indexSummary.value = app.store.indexSummary(profile)
            // The completion message is skipped when the loop ended because of a pause.
            if (!app.paused) app.indexStatus.value = app.getString(R.string.index_complete, app.store.coverage(profile))
            return ListenableWorker.Result.success()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, which would otherwise pause
            // indexing and report failure.
            throw e
        } catch (e: Exception) {
            app.pauseIndex(); app.indexStatus.value = app.getString(R.string.index_failed)
            return ListenableWorker.Result.failure()
        } finally { watchdog.cancel(); app.inference.stop(); app.indexJob = null; app.indexing.value = false; app.indexItemStarted.value = 0; active = false }
    }
}
