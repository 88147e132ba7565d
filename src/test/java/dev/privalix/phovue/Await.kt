package dev.privalix.phovue

import android.os.Looper
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs block off the main thread while the main looper runs, as the app's coroutines expect. */
fun <T> PhovueApp.await(seconds: Long = 60, block: suspend () -> T): T {
    val job = scope.async { block() }
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > deadline) throw TimeoutException("still running after $seconds s")
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

/** Runs the main looper, clock included, until condition holds. */
fun waitUntil(seconds: Long = 30, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        if (System.currentTimeMillis() > deadline) throw TimeoutException("condition still false after $seconds s")
        Thread.sleep(5)
    }
}
