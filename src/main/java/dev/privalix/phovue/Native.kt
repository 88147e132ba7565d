package dev.privalix.phovue

object Native {
    /**
     * Runs on first access to Native; if the library is missing, initialization fails.
     */
    init { System.loadLibrary("phovue") }
    external fun isLoaded(): Boolean
    external fun backendName(): String
    external fun load(model: String, projector: String, preferGpu: Boolean = false): Boolean
    external fun describe(image: String): String
    external fun cancel()
    external fun release()
    /**
     * The returned handle is what sql expects as its first argument.
     */
    external fun database(path: String): Long
    external fun sql(handle: Long, query: String): String
    external fun tokenizer(path: String)
    external fun tokens(text: String): LongArray
}
