/*
 * Runs an on-device visual embedding model to answer text searches and to index photos and video
 * frames into stored vectors. One Mutex guards the model process, which is tracked by the process
 * id recorded at load time, so search, suggestion vectors and indexing never load or stop it at
 * the same moment. Searches load the model on demand and then schedule a delayed release. Indexing
 * reloads the model at the start, then walks pending items one image or 15-second video segment at
 * a time, storing each vector under the current profile. Resource checks before each step can
 * pause indexing, ask the worker to retry while cooling, or stop the model.
 */
package dev.privalix.phovue

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.work.ListenableWorker
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VisualSearch(private val app: PhovueApp) {
    private val lock = Mutex()
    /**
     * Id of the inference process the model was last loaded into, or 0 when none is loaded. load()
     * skips work only while this equals the live process id, so a restarted process forces a fresh
     * load.
     */
    private var loadedPid = 0
    /**
     * Delayed release scheduled after a search. The next search or reset() cancels it.
     */
    private var idleRelease: Job? = null
    /**
     * Forgets the loaded process without stopping it.
     */
    fun reset() { idleRelease?.cancel(); idleRelease = null; loadedPid = 0 }
    /**
     * first() throws if no spec has the id EG2.
     */
    private val revision get() = app.models.specs.first { it.id == "EG2" }.revision
    // Identifies stored vectors: model, revision, backend, input size, schema and segment length.
    val profile: String get() = "EG2@$revision:${if (recommended == "EG2-NPU" && app.models.verified("EG2-NPU")) "EG2-NPU" else "EG2"}:768:v1:frame15s"
    /**
     * Needs Android 12 (S) or later for SOC_MODEL, a case-insensitive SoC prefix match, and both
     * dispatch libraries present in the app's native library directory.
     */
    val npuEligible: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL.startsWith("SM8750", true) &&
        listOf("libLiteRtDispatch_Qualcomm.so", "libQnnHtp.so").all { File(app.applicationInfo.nativeLibraryDir, it).isFile }
    /**
     * Set by load() after the accelerated model fails. Once true, recommended, available and
     * profile all use the basic model.
     */
    private val compatibility get() = app.getSharedPreferences("search", Context.MODE_PRIVATE).getBoolean("compatibility", false)
    val recommended get() = if (npuEligible && !compatibility) "EG2-NPU" else "EG2"
    /**
     * && binds tighter than ||, so this is true if the basic model is verified, or if the NPU path
     * is both usable and verified.
     */
    fun available() = app.models.verified("EG2") || npuEligible && !compatibility && app.models.verified("EG2-NPU")
    private suspend fun load() {
        if (ResourcePolicy.blocked(app.readResources(), true)) throw IllegalStateException(app.getString(R.string.resource_guard_pause))
        if (loadedPid != 0 && loadedPid == app.inference.processId) return
        // Resolves the model's only file (single() throws unless the spec has exactly one) and
        // returns the backend name reported by loadVisual.
        suspend fun start(id: String, accelerator: Boolean): String {
            val spec = app.models.specs.first { it.id == id }
            val file = spec.files.single()
            val path = File(app.models.dir(id), file.name).path
            return app.inference.loadVisual(path, accelerator)
        }
        val backend = if (npuEligible && !compatibility && app.models.verified("EG2-NPU")) {
            // Cancellation is rethrown first so that it is not treated as an accelerator failure
            // and does not set the compatibility flag.
            try { start("EG2-NPU", true) } catch (error: CancellationException) { throw error } catch (_: Exception) {
                // The accelerated model failed; remember that and fall back to the basic one.
                app.getSharedPreferences("search", Context.MODE_PRIVATE).edit().putBoolean("compatibility", true).apply()
                if (!app.models.verified("EG2")) throw IllegalStateException(app.getString(R.string.basic_fallback_needed))
                start("EG2", false)
            }
        } else {
            if (!app.models.verified("EG2")) throw IllegalStateException(app.getString(R.string.basic_download_needed))
            start("EG2", false)
        }
        // The backend is published and the pid recorded only after a load succeeds, so a failed
        // load leaves loadedPid unchanged.
        app.engineBackend.value = backend
        loadedPid = app.inference.processId
    }
    suspend fun search(query: Query): List<Hit> = lock.withLock {
        idleRelease?.cancel()
        // A blank query needs no model: the process is stopped unless indexing is using it, and
        // the store answers without a vector.
        if (query.text.isBlank()) {
            if (!app.indexing.value) { app.inference.stop(); loadedPid = 0 }
            return@withLock app.store.search(query, profile)
        }
        if (!available()) throw IllegalStateException(app.getString(R.string.basic_download_needed))
        if (ResourcePolicy.blocked(app.readResources(), true)) {
            app.inference.stop(); loadedPid = 0
            throw IllegalStateException(app.getString(R.string.resource_guard_pause))
        }
        try {
            load()
            // While indexing shares the process, the text call cannot be interrupted midway.
            // ensureActive then discards the result if the search was cancelled.
            val vector = if (app.indexing.value) withContext(NonCancellable) { app.inference.visualText(query.text) } else app.inference.visualText(query.text)
            currentCoroutineContext().ensureActive()
            app.store.searchVisual(query, profile, vector)
        } finally {
            // Stop the model process after a few idle periods, or earlier when resources run short.
            if (!app.indexing.value) {
                // Captured so the delayed release stops only the process this search used.
                val pid = loadedPid
                idleRelease = app.scope.launch {
                    var attempt = 0
                    // Each pass waits 5 s, so the release comes after 15 s (three waits), or after
                    // 5 or 10 s if resources are blocked at an earlier check.
                    while (attempt < 3) {
                        delay(SEARCH_IDLE_RELEASE_MS)
                        if (ResourcePolicy.blocked(app.readResources(), true) || attempt == 2) break
                        attempt++
                    }
                    lock.withLock {
                        // Skips the stop if another load, a process restart or indexing happened
                        // in the meantime.
                        if (loadedPid == pid && pid != 0 && app.inference.processId == pid && !app.indexing.value) {
                            app.inference.stop(); loadedPid = 0
                        }
                    }
                }
            }
        }
    }

    /**
     * check() throws IllegalStateException while indexing, starting an index or releasing memory.
     * The checks repeat per text so that work starting mid-batch aborts it, and the model is
     * always stopped afterwards.
     */
    suspend fun suggestionVectors(texts: List<String>): List<FloatArray> = lock.withLock {
        check(!app.indexing.value && !app.indexStarting.value && !app.releasingMemory.value)
        check(!ResourcePolicy.blocked(app.readResources(), true))
        try {
            load()
            texts.map { text ->
                check(!app.indexing.value && !app.indexStarting.value)
                check(!ResourcePolicy.blocked(app.readResources(), true))
                app.inference.visualText(text)
            }
        } finally {
            app.inference.stop(); loadedPid = 0
        }
    }
    /**
     * Returns a WorkManager result: failure when paused or no model is usable, retry when cooling
     * or when a batch ends, otherwise success.
     */
    suspend fun index(ids: Set<Long>?): ListenableWorker.Result = run {
        if (app.paused || !available()) return@run ListenableWorker.Result.failure()
        // indexJob exposes this coroutine's Job, so other code can cancel the run.
        app.indexing.value = true; app.indexSelection.value = ids; app.indexJob = currentCoroutineContext()[Job]
        val began = SystemClock.elapsedRealtime()
        var processed = 0
        // Polls every second. Heat alone only stops the inference process, while other shortages
        // pause indexing. Either way, polling ends after the first block.
        val guard = app.scope.launch { while (isActive && !app.paused) {
            val snapshot = app.readResources(); ensureActive(); app.resources.value = snapshot
            if (ResourcePolicy.blocked(snapshot, true)) { if (ResourcePolicy.thermalOnly(snapshot)) app.inference.stop() else { app.pauseIndex(); app.indexStatus.value = app.getString(R.string.resource_guard_pause) }; break }
            delay(1_000)
        } }
        try {
            val initial = app.readResources()
            if (ResourcePolicy.thermalOnly(initial)) { app.indexStatus.value = app.getString(R.string.index_cooling); return@run ListenableWorker.Result.retry() }
            if (ResourcePolicy.blocked(app.readResources(), true)) throw IllegalStateException(app.getString(R.string.resource_guard_pause))
            app.embedding.close()
            // Starts the run with a freshly loaded process under the lock.
            lock.withLock { app.inference.stop(); loadedPid = 0; load() }
            app.store.enqueue(profile)
            // Each pending item comes with a checkpoint, so an item cut off earlier resumes at
            // that offset.
            for ((item, checkpoint) in app.store.pending(profile, ids)) {
                // Video positions are in milliseconds. An image uses total 1, so its loop runs
                // once with start 0 and end 1.
                val total = if (item.video) item.duration.coerceAtLeast(1L) else 1L
                // If setDataSource throws, the retriever is released here because the finally that
                // releases it is not yet entered.
                val retriever = if (item.video) MediaMetadataRetriever().apply { try { setDataSource(app, Uri.parse(item.uri)) } catch (error: Exception) { release(); throw error } } else null
                try {
                    try {
                        app.store.state(item.id, profile, "running")
                        var start = checkpoint
                        // For example, a 40,000 ms video starting at 0 gives segments 0–15000,
                        // 15000–30000 and 30000–40000, taking frames at 0, 15 and 30 s.
                        while (start < total) {
                            currentCoroutineContext().ensureActive()
                            if (app.paused) throw CancellationException()
                            val snapshot = app.readResources(); app.resources.value = snapshot
                            if (ResourcePolicy.blocked(snapshot, true)) {
                                if (ResourcePolicy.thermalOnly(snapshot)) {
                                    app.store.state(item.id, profile, "pending")
                                    app.indexStatus.value = app.getString(R.string.index_cooling)
                                    return@run ListenableWorker.Result.retry()
                                }
                                app.pauseIndex()
                                app.indexStatus.value = app.getString(R.string.resource_guard_pause)
                                throw CancellationException()
                            }
                            // End this batch and let the worker continue in a new run.
                            if (processed >= MAX_BATCH_UNITS || SystemClock.elapsedRealtime() - began >= MAX_BATCH_MS) {
                                app.store.state(item.id, profile, "pending")
                                app.indexStatus.value = app.getString(R.string.index_batch_continuing)
                                return@run ListenableWorker.Result.retry()
                            }
                            app.indexStatus.value = app.getString(R.string.analyzing, item.name)
                            app.indexItemStarted.value = SystemClock.elapsedRealtime()
                            // getScaledFrameAtTime takes microseconds, hence start * 1000. A null
                            // frame fails requireNotNull, and the general catch then ends the run.
                            val frame = requireNotNull(
                                if (item.video) retriever!!.getScaledFrameAtTime(start * 1000, MediaMetadataRetriever.OPTION_CLOSEST, 640, 640)
                                else ImageDecoder.decodeBitmap(ImageDecoder.createSource(app.contentResolver, Uri.parse(item.uri))) { decoder, info, _ ->
                                    // Downscale so the long edge is at most 640 pixels.
                                    val longEdge = maxOf(info.size.width, info.size.height)
                                    // A 4000×3000 photo gives a scale of 0.16 and a 640×480
                                    // target. Smaller images keep a scale of 1.0.
                                    val scale = minOf(1.0, 640 / longEdge.toDouble())
                                    decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
                                    // Requests a software bitmap instead of a hardware one.
                                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                                })
                            // One shared cache file is written and then deleted for each unit.
                            val image = File(app.cacheDir, "visual-index.jpg")
                            try {
                                try {
                                    image.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                                } finally {
                                    frame.recycle()
                                }
                                // The lock is taken per frame, and load() reloads the model if a
                                // search or the guard stopped the process in between.
                                val vector = lock.withLock { load(); app.inference.visualImage(image.path) }
                                currentCoroutineContext().ensureActive()
                                if (app.paused) throw CancellationException()
                                // Videos are indexed in segments of 15 seconds.
                                val end = if (item.video) minOf(start + 15_000, total) else 1L
                                app.store.saveVisual(item, profile, start, end, vector)
                                // Throttles between units according to thermal status.
                                delay(ResourcePolicy.basicDelayMs(snapshot.thermalStatus))
                                app.store.recordIndexTiming(profile, app.engineBackend.value, item.video, SystemClock.elapsedRealtime() - app.indexItemStarted.value)
                                // Coverage and summary are refreshed after each unit, and start
                                // moves to end.
                                app.coverage.value = app.store.coverage(profile); app.indexSummary.value = app.store.indexSummary(profile); processed++; start = end
                            } finally {
                                image.delete()
                            }
                        }
                        app.store.state(item.id, profile, "done")
                    } catch (error: CancellationException) {
                        // A cancelled item is left pending so a later run picks it up again.
                        app.store.state(item.id, profile, "pending")
                        throw error
                    }
                } finally {
                    retriever?.release()
                }
            }
            app.indexStatus.value = app.getString(R.string.index_complete, app.store.coverage(profile)); ListenableWorker.Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Paused runs fail quietly, and heat causes a retry. Any other error shows its message
            // and fails.
            if (app.paused) ListenableWorker.Result.failure()
            else if (ResourcePolicy.thermalOnly(app.readResources())) { app.indexStatus.value = app.getString(R.string.index_cooling); ListenableWorker.Result.retry() }
            else { app.indexStatus.value = error.message ?: app.getString(R.string.index_failed); ListenableWorker.Result.failure() }
        }
        finally { guard.cancel()
        // NonCancellable lets the lock and stop run even when the job was cancelled.
        withContext(NonCancellable) { lock.withLock { app.inference.stop(); loadedPid = 0 } }
        app.indexing.value = false; app.indexJob = null; app.indexItemStarted.value = 0L
        app.indexStarting.value = false }
    }
    companion object {
        /**
         * Limits for one worker run, plus the wait used by the idle release.
         */
        private const val MAX_BATCH_UNITS = 20
        private const val MAX_BATCH_MS = 10 * 60_000L
        private const val SEARCH_IDLE_RELEASE_MS = 5_000L
    }
}
