/*
 * Turns a backend name into a timing label, Vulkan or CPU.
 */
package dev.privalix.phovue

object InferencePolicy {
    const val GPU_AVAILABLE = false

    fun timingBackend(backend: String): String =
        if (backend.startsWith("Vulkan")) "vulkan" else "cpu-2t-background-v1"
}
