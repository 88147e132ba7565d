// Stand-in for MediaPipe's universal embedder (no registry serves it): text and pictures are mapped
// into one 768-float space by the colours they name or show and by their brightness, plus hashed
// words, so a text such as "red flowers" lands next to red pictures. Only the CPU delegate runs:
// there is no GPU or NPU here. Only what VisualEngine calls. See README, "Stand-ins".
package com.google.mediapipe.tasks.retrieval.universalembedder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import java.io.File
import kotlin.math.sqrt

/**
 * Options are gathered by the builder, with setVisionTokensPerImage and setCacheDir storing
 * nothing, and createFromOptions then rejects any non-CPU delegate or a model path that is not a
 * file with IllegalArgumentException. Each embed call fills one vector: bins 0 to 13 count named
 * colours and bright or dark, a word that matches no key adds 1 to a hashed bin from 14 to 767,
 * and each pixel adds 1 to its hue bin and 0.5 to bright or dark. result L2-normalizes only when
 * asked and leaves an all-zero vector as it is, and after close both embed calls throw
 * IllegalStateException.
 */
class UniversalEmbedderOptions private constructor(
    val baseOptions: BaseOptions,
    val textDelegate: Delegate,
    val visionDelegate: Delegate,
    val l2Normalize: Boolean,
    val maxInputLength: Int,
) {
    class Builder {
        private var base = BaseOptions.builder().build()
        private var text = Delegate.CPU
        private var vision = Delegate.CPU
        private var normalize = false
        private var length = 256
        fun setBaseOptions(value: BaseOptions) = apply { base = value }
        fun setTextDelegate(value: Delegate) = apply { text = value }
        fun setVisionDelegate(value: Delegate) = apply { vision = value }
        fun setL2Normalize(value: Boolean) = apply { normalize = value }
        fun setMaxInputLength(value: Int) = apply { length = value }
        fun setVisionTokensPerImage(value: Int) = apply { }
        fun setCacheDir(value: String) = apply { }
        fun build() = UniversalEmbedderOptions(base, text, vision, normalize, length)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class Embedding(private val values: FloatArray) {
    fun floatEmbedding(): FloatArray = values
}

class UniversalEmbedderResult(private val list: List<Embedding>) {
    fun embeddings(): List<Embedding> = list
}

class UniversalEmbedder private constructor(private val options: UniversalEmbedderOptions) : AutoCloseable {
    private var closed = false

    fun embedText(text: String): UniversalEmbedderResult {
        check(!closed) { "Embedder closed" }
        val vector = FloatArray(SIZE)
        val words = Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase().take(options.maxInputLength * 4)).map { it.value }.toList()
        for (word in words) {
            val named = WORDS.entries.filter { (key, _) -> word == key || (key.any { it.code > 0x2e80 } && key in word) }
            if (named.isEmpty()) vector[HASHED + Math.floorMod(word.hashCode(), SIZE - HASHED)] += 1f
            named.forEach { (_, bins) -> bins.forEach { vector[it] += 1f } }
        }
        return result(vector)
    }

    fun embedImage(image: MPImage): UniversalEmbedderResult {
        check(!closed) { "Embedder closed" }
        val bitmap = image.bitmap.let { if (it.config == Bitmap.Config.ARGB_8888) it else it.copy(Bitmap.Config.ARGB_8888, false) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val vector = FloatArray(SIZE)
        val hsv = FloatArray(3)
        for (pixel in pixels) {
            Color.colorToHSV(pixel, hsv)
            vector[bin(hsv[0], hsv[1], hsv[2])] += 1f
            vector[if (hsv[2] >= 0.6f) BRIGHT else DARK] += 0.5f
        }
        return result(vector)
    }

    private fun result(vector: FloatArray): UniversalEmbedderResult {
        if (options.l2Normalize) {
            val norm = sqrt(vector.sumOf { (it * it).toDouble() }).toFloat()
            if (norm > 0f) for (i in vector.indices) vector[i] /= norm
        }
        return UniversalEmbedderResult(listOf(Embedding(vector)))
    }

    override fun close() {
        closed = true
    }

    companion object {
        private const val SIZE = 768
        private const val RED = 0; private const val ORANGE = 1; private const val YELLOW = 2; private const val GREEN = 3
        private const val CYAN = 4; private const val BLUE = 5; private const val PURPLE = 6; private const val PINK = 7
        private const val BROWN = 8; private const val WHITE = 9; private const val GRAY = 10; private const val BLACK = 11
        private const val BRIGHT = 12; private const val DARK = 13; private const val HASHED = 14

        // Colour words, and scene words by the colours they usually carry.
        private val WORDS = mapOf(
            "red" to listOf(RED), "红" to listOf(RED), "orange" to listOf(ORANGE), "橙" to listOf(ORANGE),
            "yellow" to listOf(YELLOW), "黄" to listOf(YELLOW), "green" to listOf(GREEN), "绿" to listOf(GREEN),
            "cyan" to listOf(CYAN), "teal" to listOf(CYAN), "青" to listOf(CYAN), "blue" to listOf(BLUE), "蓝" to listOf(BLUE),
            "purple" to listOf(PURPLE), "violet" to listOf(PURPLE), "紫" to listOf(PURPLE), "pink" to listOf(PINK), "粉" to listOf(PINK),
            "brown" to listOf(BROWN), "棕" to listOf(BROWN), "white" to listOf(WHITE, BRIGHT), "白" to listOf(WHITE, BRIGHT),
            "gray" to listOf(GRAY), "grey" to listOf(GRAY), "灰" to listOf(GRAY), "black" to listOf(BLACK, DARK), "黑" to listOf(BLACK, DARK),
            "bright" to listOf(BRIGHT), "dark" to listOf(DARK), "night" to listOf(BLACK, DARK), "夜" to listOf(BLACK, DARK),
            "sunset" to listOf(ORANGE, RED), "日落" to listOf(ORANGE, RED), "sea" to listOf(BLUE), "beach" to listOf(BLUE, YELLOW),
            "sky" to listOf(BLUE), "海" to listOf(BLUE), "lakes" to listOf(BLUE), "rivers" to listOf(BLUE), "grass" to listOf(GREEN),
            "tree" to listOf(GREEN), "forest" to listOf(GREEN), "plants" to listOf(GREEN), "mountain" to listOf(GREEN, GRAY),
            "山" to listOf(GREEN, GRAY), "snow" to listOf(WHITE, BRIGHT), "雪" to listOf(WHITE, BRIGHT),
            "flowers" to listOf(PINK, RED), "花" to listOf(PINK, RED), "coffee" to listOf(BROWN), "咖啡" to listOf(BROWN),
            "whiteboards" to listOf(WHITE), "whiteboard" to listOf(WHITE), "documents" to listOf(WHITE), "receipts" to listOf(WHITE),
        )

        private fun bin(hue: Float, saturation: Float, value: Float): Int = when {
            value < 0.2f -> BLACK
            saturation < 0.25f -> if (value > 0.8f) WHITE else GRAY
            hue < 15f || hue >= 345f -> RED
            hue < 40f -> if (value < 0.6f) BROWN else ORANGE
            hue < 70f -> YELLOW
            hue < 160f -> GREEN
            hue < 200f -> CYAN
            hue < 260f -> BLUE
            hue < 290f -> PURPLE
            else -> PINK
        }

        /** Refuses the GPU and NPU delegates and a missing model file, so callers fall back to CPU. */
        @JvmStatic
        fun createFromOptions(context: Context, options: UniversalEmbedderOptions): UniversalEmbedder {
            require(options.textDelegate == Delegate.CPU && options.visionDelegate == Delegate.CPU) { "Only the CPU delegate is available" }
            require(File(options.baseOptions.modelAssetPath).isFile) { "Model file not found" }
            return UniversalEmbedder(options)
        }
    }
}
