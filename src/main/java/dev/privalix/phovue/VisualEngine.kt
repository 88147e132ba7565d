/*
 * Wraps one embedding model that turns text strings and image files into float vectors, picking a
 * hardware delegate once at construction. The constructor tries one delegate and may fall back to
 * CPU, then records the delegate actually used in backend. Both embedding methods share the single
 * engine, and close releases it, so no calls should follow close.
 */
package dev.privalix.phovue

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.retrieval.universalembedder.UniversalEmbedder
import com.google.mediapipe.tasks.retrieval.universalembedder.UniversalEmbedderOptions
import java.io.File

/**
 * When npu is true there is no fallback: a failure to create the NPU engine propagates out of the
 * constructor.
 */
class VisualEngine(context: Context, path: String, npu: Boolean) : AutoCloseable {

    private val engine: UniversalEmbedder
    val backend: String

    init {
        if (npu) {
            engine = create(context, path, Delegate.NPU)
            backend = "NPU"
        } else {
            // Emulators go straight to CPU; otherwise try GPU and fall back to CPU if it fails.
            val emulator = "generic" in Build.FINGERPRINT ||
                Build.MODEL.contains("sdk", ignoreCase = true) ||
                Build.PRODUCT.startsWith("sdk")
            // On an emulator this first attempt already uses CPU, so if it fails the CPU creation
            // below runs a second time and its exception is not caught.
            val accelerated = runCatching { create(context, path, if (emulator) Delegate.CPU else Delegate.GPU) }
            if (accelerated.isSuccess) {
                engine = accelerated.getOrThrow()
                backend = if (emulator) "CPU" else "GPU"
            } else {
                engine = create(context, path, Delegate.CPU)
                backend = "CPU"
            }
        }
    }

    /**
     * Only the first embedding of the result is returned; an empty result makes first() throw
     * NoSuchElementException.
     */
    fun text(value: String): FloatArray = engine.embedText(value).embeddings().first().floatEmbedding()

    fun image(path: String): FloatArray {
        // decodeFile gives null for a missing or undecodable file, which requireNotNull turns into
        // IllegalArgumentException before any native resource is allocated.
        val bitmap = requireNotNull(BitmapFactory.decodeFile(path))
        try {
            val frame = BitmapImageBuilder(bitmap).build()
            // The nested finally blocks close the frame before the bitmap it was built from is
            // recycled, on success or failure.
            try {
                return engine.embedImage(frame).embeddings().first().floatEmbedding()
            } finally {
                frame.close()
            }
        } finally {
            bitmap.recycle()
        }
    }

    override fun close() {
        engine.close()
    }

    private companion object {
        const val TEXT_LENGTH = 256
        const val TOKENS_PER_IMAGE = 70

        /**
         * Text and vision share one delegate, and L2 normalization makes each returned vector unit
         * length, so their dot product equals cosine similarity.
         */
        fun create(context: Context, path: String, delegate: Delegate): UniversalEmbedder = UniversalEmbedder.createFromOptions(
            context,
            UniversalEmbedderOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetPath(path).build())
                .setTextDelegate(delegate)
                .setVisionDelegate(delegate)
                .setL2Normalize(true)
                .setMaxInputLength(TEXT_LENGTH)
                .setVisionTokensPerImage(TOKENS_PER_IMAGE)
                .setCacheDir(File(context.cacheDir, "visual-engine").apply { mkdirs() }.path)
                .build(),
        )
    }
}
