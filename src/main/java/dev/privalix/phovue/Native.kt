/*
 * Exposes JNI entry points from the phovue native library for model loading, image description,
 * cancelling, SQL database access and tokenizing. It also offers a helper that runs work at
 * background thread priority.
 */
package dev.privalix.phovue

import android.os.Process

object Native {
    /**
     * Runs once, on first access to the object, so any external call loads the library first.
     */
    init { System.loadLibrary("phovue") }
    external fun isLoaded(): Boolean
    external fun backendName(): String
    external fun load(model: String, projector: String, preferGpu: Boolean = false): Boolean
    external fun describe(image: String): String
    external fun cancel()
    external fun release()
    external fun database(path: String): Long
    external fun sql(handle: Long, query: String): String
    external fun tokenizer(path: String)
    external fun tokens(text: String): LongArray
}

// Runs the block at background thread priority and restores the previous
// priority afterwards.
fun <T> backgroundInference(block: () -> T): T {
    val tid = Process.myTid()
    val old = Process.getThreadPriority(tid)
    try {
        // The one-argument overload changes only the calling thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        return block()
    } finally {
        Process.setThreadPriority(old)
    }
}
