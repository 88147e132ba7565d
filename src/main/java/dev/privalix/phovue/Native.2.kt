package dev.privalix.phovue

import android.os.Process

// Runs the block at background thread priority and restores the previous
// priority afterwards.
fun <T> backgroundInference(block: () -> T): T {
    val tid = Process.myTid()
    val old = Process.getThreadPriority(tid)
    try {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        return block()
    } finally {
        // Runs even when block throws, so the thread never keeps background priority.
        Process.setThreadPriority(old)
    }
}
