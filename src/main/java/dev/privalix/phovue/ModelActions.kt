package dev.privalix.phovue

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Puts a present model to use: E5 is verified, a basic visual model is verified and basic search
 * selected, and a vision-language model is activated.
 */
internal fun useModel(app: PhovueApp, scope: CoroutineScope, loading: MutableState<Boolean>, spec: ModelSpec) {
    if (spec.id == "E5") {
        scope.launch { verifyE5Guarded(app, loading) }
        return
    }
    loading.value = true
    scope.launch {
        try {
            if (spec.id.startsWith("EG2")) {
                if (!app.models.verified(spec.id)) app.models.verify(spec.id)
                app.selectSearchMode(true)
            } else app.models.activate(spec.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("ModelManager", "Model could not be put to use", error)
            app.models.state(spec.id, "failed", "checksum")
        } finally {
            loading.value = false
        }
    }
}

/** Starts or resumes the download, on Wi-Fi only when that is chosen. */
internal fun downloadModel(app: PhovueApp, spec: ModelSpec, wifi: MutableState<Boolean>) = app.models.start(spec.id, wifi.value)

internal fun cancelDownload(app: PhovueApp, spec: ModelSpec) {
    app.scope.launch { if (spec.id == "E5") cancelE5(app) else app.models.cancelAndClean(spec.id) }
}

/** Reads the download work's real state again, then verifies the files once they are all present. */
internal suspend fun retryModelVerification(app: PhovueApp, spec: ModelSpec) {
    app.models.reconcileDownloads()
    if (!app.models.filesPresent(spec.id)) return
    try {
        app.models.verify(spec.id)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        app.models.state(spec.id, "failed", "checksum")
    }
}
