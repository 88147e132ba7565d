package dev.privalix.phovue

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadDetails(
    app: PhovueApp, item: Media,
    detailsText: MutableState<String>,
    metadata: MutableState<JSONObject?>
) {
    val details = PhotoDetailPolicy.insightRows(app.store.details(item.id))
    val metadataRow = originalMetadata(app.store, item.id)
    withContext(Dispatchers.Main) { detailsText.value = details; metadata.value = metadataRow }
}

fun decodeBitmap(app: PhovueApp, item: Media): Bitmap? = runCatching {
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(app.contentResolver, Uri.parse(item.uri))) { d, info, _ ->
        val scale = minOf(1.0, 1600.0 / maxOf(info.size.width, info.size.height))
        // At least 1 so very thin images don't round to a zero size.
        d.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
    }
}.getOrNull()

suspend fun loadBitmap(app: PhovueApp, item: Media, bitmapRef: MutableState<Bitmap?>, loadingRef: MutableState<Boolean>) {
    try {
        bitmapRef.value = withContext(Dispatchers.IO) { decodeBitmap(app, item) }
    } finally {
        // Clears loading even when decoding fails or the coroutine is cancelled.
        loadingRef.value = false
    }
}
