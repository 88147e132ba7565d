/*
 * Hosts native model inference behind a Messenger that clients bind to. Cancel, terminate and ping
 * are handled at once on the main thread, while every other request runs one at a time on a
 * single-thread executor. Each reply echoes the caller's arg1 as request ID and carries either a
 * result bundle or an "error" string. While a request runs, a watchdog polling every two seconds
 * kills the whole process once the deadline passes or memory use exceeds the limit set by LOAD.
 */
package dev.privalix.phovue

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class InferenceService : Service() {
    companion object {
        const val LOAD = 1; const val DESCRIBE = 2; const val CANCEL = 3; const val TERMINATE = 4; const val PING = 5
        const val VISUAL_LOAD = 6; const val VISUAL_TEXT = 7; const val VISUAL_IMAGE = 8
    }
    /**
     * Zero means idle; the watchdog acts only while a request has set a deadline.
     */
    @Volatile private var deadline = 0L
    /**
     * In MiB and compared against PSS; each LOAD overwrites it, defaulting to 2304.
     */
    @Volatile private var memoryLimitMiB = 2304
    private val executor = Executors.newSingleThreadExecutor()
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    /**
     * VISUAL_TEXT and VISUAL_IMAGE get an error reply if no VISUAL_LOAD ran first.
     */
    private var visual: VisualEngine? = null
    private val handler = Handler(Looper.getMainLooper()) { message ->
        val replyTo = message.replyTo; val requestId = message.arg1; val request = message.data
        // Handled here rather than queued, so it can reach a request the executor is still
        // running.
        if (message.what == CANCEL) { Native.cancel(); return@Handler true }
        if (message.what == TERMINATE) { Process.killProcess(Process.myPid()); return@Handler true }
        if (message.what == PING) { reply(replyTo, requestId, Bundle().apply { putInt("pid", Process.myPid()) }); return@Handler true }
        // The message is recycled after dispatch, so read its fields before going off-thread.
        val operation = message.what
        executor.execute {
            deadline = SystemClock.elapsedRealtime() + ResourcePolicy.INFERENCE_TIMEOUT_MS
            try {
                reply(replyTo, requestId, backgroundInference {
                    when (operation) {
                        LOAD -> { memoryLimitMiB = request.getInt("memory_limit_mib", 2304); if (!Native.load(request.getString("model")!!, request.getString("projector")!!, false)) error("Model initialization failed"); Bundle().apply { putString("backend", Native.backendName()) } }
                        DESCRIBE -> Bundle().apply { putString("result", Native.describe(request.getString("image")!!)) }
                        // The previous engine is closed before the new one replaces it.
                        VISUAL_LOAD -> { visual?.close(); visual = VisualEngine(this, request.getString("model")!!, request.getBoolean("npu")); Bundle().apply { putString("backend", visual!!.backend) } }
                        VISUAL_TEXT -> Bundle().apply { putFloatArray("vector", visual!!.text(request.getString("text")!!)) }
                        VISUAL_IMAGE -> Bundle().apply { putFloatArray("vector", visual!!.image(request.getString("image")!!)) }
                        else -> error("Unknown inference operation")
                    }
                })
            } catch (error: Exception) {
                reply(replyTo, requestId, Bundle().apply { putString("error", error.message ?: "Inference failed") })
            } finally { deadline = 0 }
        }
        true
    }
    private val messenger = Messenger(handler)
    override fun onCreate() {
        super.onCreate()
        watchdog.scheduleWithFixedDelay({
            val limit = deadline
            // Debug.getPss returns KiB, so dividing by 1024 gives MiB; 2,400,000 KiB is 2343 MiB,
            // which exceeds the 2304 default.
            if (limit > 0 && (SystemClock.elapsedRealtime() > limit || (Debug.getPss() / 1024) > memoryLimitMiB)) {
                Native.cancel()
                Process.killProcess(Process.myPid())
            }
        }, 2, 2, TimeUnit.SECONDS)
    }
    private fun reply(target: Messenger?, requestId: Int, body: Bundle) {
        // Send failures, such as a client that has died, are swallowed.
        runCatching {
            if (target != null) target.send(Message.obtain(null, 0, requestId, 0).also { it.data = body })
        }
    }
    override fun onBind(intent: Intent?): IBinder = messenger.binder
    override fun onDestroy() { watchdog.shutdownNow(); executor.shutdownNow(); visual?.close(); super.onDestroy() }
}
