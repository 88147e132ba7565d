// Stand-in for MediaPipe's image container (no registry serves MediaPipe's universal embedder):
// only what VisualEngine calls. See README, "Stand-ins".
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap) : AutoCloseable {
    override fun close() = Unit
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
