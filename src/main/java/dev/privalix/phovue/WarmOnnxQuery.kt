package dev.privalix.phovue

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the multilingual embedding with one query; false when it cannot run. */
suspend fun PhovueApp.warmOnnxQuery(): Boolean = withContext(Dispatchers.IO) {
    runCatching { embedding.vector("warm up", true) }
        .onFailure { Log.w("SearchMode", "Deep search embedding unavailable", it) }
        .isSuccess
}
