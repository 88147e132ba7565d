package dev.privalix.phovue

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Client for the local engine running in InferenceService: it binds to the service, sends each
 * operation as a Messenger message tagged with a request id, and waits on a deferred that the
 * reply handler completes. Any timeout, cancellation or send failure calls stop(), which tears
 * down the binding so the next request binds afresh.
 */
class InferenceClient(private val context: Context) {
    /**
     * Messenger of the bound service, or null when no connection is live; connect() reuses it when
     * set.
     */
    @Volatile
    private var remote: Messenger? = null

    /**
     * Serializes connect() so concurrent requests share one binding attempt instead of each
     * calling bindService.
     */
    private val connectLock = Mutex()
    /**
     * Guards remote, connection, bound and connected against races between callers and the
     * main-thread binding callbacks.
     */
    private val stateLock = Any()

    // The current binding's ServiceConnection; callbacks from older ones are ignored.
    private var connection: ServiceConnection? = null

    /**
     * Result of bindService; stop() calls unbindService only when this is true.
     */
    @Volatile
    private var bound = false
    /**
     * Request ids start at 1; each id travels in arg1, and the reply handler uses the reply's arg1
     * to find the waiter.
     */
    private val sequence = AtomicInteger()
    /**
     * Deferred results keyed by request id; failed() fails and clears them all when the engine
     * goes away.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()

    // Replaced by each connection attempt and failed when the engine stops.
    @Volatile
    private var connected = CompletableDeferred<Messenger>()

    // Completed when a stopped engine's binder dies; connect() waits for it
    // before binding again.
    @Volatile
    private var termination: CompletableDeferred<Unit>? = null

    /**
     * Set by ping() and reset to 0 by failed().
     */
    @Volatile
    var processId: Int = 0
        private set

    // Replies arrive on the main looper and complete the matching pending request.
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        pending.remove(message.arg1)?.complete(message.data)
        true
    })

    /**
     * Runs under stateLock from stop() and the disconnect callbacks; it wakes every waiter with
     * InferenceUnavailableException rather than leaving them to their timeouts.
     */
    private fun failed() {
        remote = null
        processId = 0
        connected.completeExceptionally(InferenceUnavailableException("The local engine stopped"))
        pending.values.forEach { deferred ->
            deferred.completeExceptionally(InferenceUnavailableException("The local engine stopped"))
        }
        pending.clear()
    }

    private suspend fun connect(): Messenger = connectLock.withLock {
        // Waits up to 5 seconds for the previously stopped engine's binder to die; a timeout here
        // reaches request() as a TimeoutCancellationException.
        termination?.let { withTimeout(5000) { it.await() } }
        // Fast path: an existing messenger is returned without rebinding.
        synchronized(stateLock) { remote }?.let { return it }

        val connectionAttempt = CompletableDeferred<Messenger>()
        // Binding is done on the main thread, where the ServiceConnection callbacks are also
        // delivered.
        withContext(Dispatchers.Main.immediate) {
            synchronized(stateLock) {
                connected = connectionAttempt
                val serviceConnection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                        synchronized(stateLock) {
                            // Callbacks from a connection that stop() cleared or a newer attempt
                            // replaced must not install their binder.
                            if (connection != this) {
                                return
                            }
                            val messenger = Messenger(service)
                            remote = messenger
                            connectionAttempt.complete(messenger)
                        }
                    }

                    // Losing the service, a dead binding or a null binder all fail the current
                    // attempt and every pending request.
                    override fun onServiceDisconnected(name: ComponentName) = disconnect()
                    override fun onBindingDied(name: ComponentName) = disconnect()
                    override fun onNullBinding(name: ComponentName) = disconnect()

                    private fun disconnect() {
                        synchronized(stateLock) {
                            if (connection == this) {
                                failed()
                            }
                        }
                    }
                }
                connection = serviceConnection
                bound = context.bindService(
                    Intent(context, InferenceService::class.java),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
                // When bindService returns false, this throws IllegalStateException out of
                // connect().
                check(bound) { "Local engine unavailable" }
            }
        }
        // Allows 10 seconds for onServiceConnected before the attempt times out.
        withTimeout(10_000) { connectionAttempt.await() }
    }

    private suspend fun request(operation: Int, data: Bundle = Bundle()): Bundle {
        val messenger = try {
            connect()
        } catch (failure: TimeoutCancellationException) {
            stop()
            throw InferenceUnavailableException("The local engine could not start within its time budget")
        }
        val id = sequence.incrementAndGet()
        val result = CompletableDeferred<Bundle>()
        pending[id] = result
        try {
            // Carries operation in what, the request id in arg1 and 0 in arg2.
            val message = Message.obtain(null, operation, id, 0)
            message.data = data
            message.replyTo = replies
            messenger.send(message)
            // A single request may take up to 95 seconds.
            val reply = withTimeout(95_000) { result.await() }
            // The service reports failure as an "error" string in the reply bundle.
            reply.getString("error")?.let { throw InferenceUnavailableException(it) }
            return reply
        } catch (failure: TimeoutCancellationException) {
            stop()
            throw InferenceUnavailableException("The local engine exceeded its time budget")
        } catch (failure: CancellationException) {
            stop()
            throw failure
        } catch (failure: Exception) {
            stop()
            throw InferenceUnavailableException(failure.message ?: "The local engine stopped")
        } finally {
            // The id is dropped on every path, so a late reply finds nothing to complete.
            pending.remove(id)
        }
    }

    // Returns the engine's process id and remembers it.
    suspend fun ping(): Int = request(InferenceService.PING).also {
        processId = it.getInt("pid")
    }.getInt("pid")

    suspend fun load(model: String?, projector: String?, memoryLimitMiB: Int): String {
        // Pinging first establishes the connection and refreshes processId before the load.
        ping()
        val data = Bundle().apply {
            putString("model", model)
            putString("projector", projector)
            putInt("memory_limit_mib", memoryLimitMiB)
        }
        // "CPU" is returned when the reply has no "backend" value.
        return request(InferenceService.LOAD, data).getString("backend") ?: "CPU"
    }

    suspend fun loadVisual(model: String?, npu: Boolean): String {
        ping()
        return request(
            InferenceService.VISUAL_LOAD,
            Bundle().apply {
                putString("model", model)
                putBoolean("npu", npu)
            }
        ).getString("backend")!!
    }

    suspend fun visualText(text: String?): FloatArray = request(
        InferenceService.VISUAL_TEXT,
        Bundle().apply { putString("text", text) }
    ).getFloatArray("vector")!!

    suspend fun visualImage(image: String?): FloatArray = request(
        InferenceService.VISUAL_IMAGE,
        Bundle().apply { putString("image", image) }
    ).getFloatArray("vector")!!

    suspend fun describe(image: String?): String = request(
        InferenceService.DESCRIBE,
        Bundle().apply { putString("image", image) }
    ).getString("result") ?: error("Empty analysis")

    /**
     * Fire-and-forget with no reply id; it does nothing when not connected, and send errors are
     * swallowed.
     */
    fun cancel() {
        runCatching { remote?.send(Message.obtain(null, InferenceService.CANCEL)) }
    }

    fun stop() {
        synchronized(stateLock) {
            val messenger = remote
            val active = connection
            // Cleared first so callbacks from the dying service's ServiceConnection
            // no longer match the current connection.
            connection = null
            if (messenger != null) {
                val deferred = CompletableDeferred<Unit>()
                termination = deferred
                try {
                    // The death link completes termination when the engine process exits; if
                    // linking or sending fails, it is completed at once so connect() does not
                    // wait.
                    messenger.binder.linkToDeath({ deferred.complete(Unit) }, 0)
                    messenger.send(Message.obtain(null, InferenceService.TERMINATE))
                } catch (e: Exception) {
                    deferred.complete(Unit)
                }
            }
            // Skipped when bindService had failed or no binding was in progress.
            if (bound && active != null) {
                runCatching { context.unbindService(active) }
            }
            bound = false
            failed()
        }
    }
}
