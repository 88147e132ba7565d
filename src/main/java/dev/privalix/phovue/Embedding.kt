/*
 * Turns text into a 384-value unit-length vector with a multilingual ONNX model that is loaded on
 * first use. vector cuts the text into chunks, and encodeChunk tokenizes each chunk with a query
 * or passage prefix, runs the session and mean-pools the token outputs. vector then sums and
 * renormalizes the chunk vectors. The session is cached in a field guarded by the instance lock;
 * close releases it, and the next vector call loads it again.
 */
package dev.privalix.phovue

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.LongBuffer

class Embedding(private val models: Models) : AutoCloseable {

    private val env: OrtEnvironment =
        OrtEnvironment.getEnvironment()

    private var session: OrtSession? = null

    @Synchronized
    fun isLoaded(): Boolean = session != null

    fun available(): Boolean = models.verified("E5")

    @Synchronized
    private fun load(): OrtSession {
        // Later calls reuse the cached session, and the lock is reentrant, so calls made from
        // inside vector do not block.
        session?.let { return it }

        // Throws IllegalStateException when the E5 files are not verified.
        check(available()) {
            "The multilingual search component is not installed"
        }

        val tok = File(models.dir("E5"), "sentencepiece.bpe.model").path
        Native.tokenizer(tok)

        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2); setInterOpNumThreads(1)
        }
        val newSession = opts.use {
            env.createSession(File(models.dir("E5"), "model_qint8_avx512_vnni.onnx").path, it)
        }
        // The cache is set only after creation succeeds, so a failed load is retried on the next
        // call.
        session = newSession
        return newSession
    }

    @Synchronized
    fun vector(text: String, query: Boolean): FloatArray {
        // Text is split into chunks whose vectors are summed and then L2-normalized.
        val chunks = text.chunked(300).ifEmpty { listOf("") }
        // For example, 650 characters give chunks of 300, 300 and 50 that are weighted equally,
        // and empty text still yields one empty chunk, so a vector is always produced.
        val averaged = FloatArray(384)
        for (chunk in chunks) {
            val vector = encodeChunk(chunk, query)
            for (i in averaged.indices) averaged[i] += vector[i]
        }
        var norm = 0.0
        for (value in averaged) norm += (value * value).toDouble()
        // The floor avoids dividing by zero when the sum is all zeros.
        val divisor = kotlin.math.sqrt(norm).toFloat().coerceAtLeast(1e-12f)
        for (i in averaged.indices) averaged[i] /= divisor
        return averaged
    }

    private fun encodeChunk(text: String, query: Boolean): FloatArray {
        val localSession = load()
        val ids = Native.tokens(
            if (query) "query: $text" else "passage: $text"
        )
        val shape = longArrayOf(1, ids.size.toLong())
        val inputs = mutableMapOf<String, OnnxTensor>()
        try {
            inputs["input_ids"] =
                OnnxTensor.createTensor(env, LongBuffer.wrap(ids), shape)

            // There is a single unpadded sequence, so every token is attended.
            val mask = LongArray(ids.size) { 1L }
            inputs["attention_mask"] =
                OnnxTensor.createTensor(env, LongBuffer.wrap(mask), shape)

            // Zero-filled segment ids are added only when the model declares that input.
            if ("token_type_ids" in localSession.inputNames) {
                inputs["token_type_ids"] =
                    OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(ids.size)), shape)
            }

            localSession.run(inputs).use { results ->
                val tensor = (results[0] as OnnxTensor).floatBuffer
                val hidden = 384
                val embeddingSize = 384

                // Mean pooling over all tokens, then L2-normalize.
                val sum = FloatArray(hidden)
                // The output is read in order as ids.size rows of 384 floats, which matches a [1,
                // tokens, 384] layout.
                repeat(ids.size) {
                    for (i in sum.indices) {
                        sum[i] += tensor.get()
                    }
                }
                val result = FloatArray(embeddingSize) { sum[it] / ids.size }
                var norm = 0.0
                for (value in result) norm += (value * value).toDouble()
                val divisor =
                    kotlin.math.sqrt(norm).toFloat().coerceAtLeast(1e-12f)
                for (i in result.indices) result[i] /= divisor

                return result
            }
        } finally {
            // Runs even when inference throws, so the native tensor memory is released.
            inputs.values.forEach { it.close() }
        }
    }

    @Synchronized
    override fun close() {
        session?.close()
        session = null
    }
}
