/*
 * Drives the native inference engine and the text tokenizer through the app's own services, using
 * model files copied from the test stubs. One test checks that describing a picture fails before a
 * model loads, then succeeds after loading and reports the red fill. The other verifies the E5
 * package and checks that its embeddings are unit vectors that rank similar phrases closer.
 */
package dev.privalix.phovue

import androidx.test.core.app.ApplicationProvider
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native library's engine and tokenizer, reached the way the app reaches them. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app = ApplicationProvider.getApplicationContext<PhovueApp>()

    private fun installed(id: String) = app.models.specs.first { it.id == id }.files.map { file ->
        File("stubs/hf/files/$id/${file.name}").copyTo(File(app.models.dir(id), file.name), true).path
    }

    @Test fun theServiceDescribesAPictureByItsPixels() {
        // A 64×48 image filled with one red, so the caption can mention both its landscape shape
        // and its colour.
        val picture = File(app.cacheDir, "red.png").also { file ->
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color(200, 20, 30); fillRect(0, 0, 64, 48) } }, "png", file)
        }
        // No model is loaded yet, so the service refuses rather than returning an empty analysis.
        assertThrows(InferenceUnavailableException::class.java) { app.await { app.inference.describe(picture.path) } }
        val (model, projector) = installed("2B")
        // Loading reports the backend it chose, and on this test device that backend is the CPU.
        assertEquals("CPU", app.await { app.inference.load(model, projector, 2304) })
        val analysis = JSONObject(app.await { app.inference.describe(picture.path) })
        assertTrue(analysis.getString("caption"), analysis.getString("caption").contains("landscape picture in red"))
        assertEquals("red", analysis.getJSONArray("tags").getString(0))
        // A PNG passed where the model file belongs makes the load fail with the same exception
        // the unloaded case raises.
        assertThrows(InferenceUnavailableException::class.java) { app.await { app.inference.load(picture.path, projector, 2304) } }
    }

    @Test fun theTokenizerFeedsTheTextEmbedding() {
        installed("E5")
        // Verification runs before any vector is requested, so the embedding reads files whose
        // checksum has already been checked.
        runBlocking { app.models.verify("E5") }
        val car = app.embedding.vector("a red car", true)
        assertEquals(384, car.size)
        // The squares sum to 1 within 1e-4, so each vector is normalised.
        assertEquals(1.0, car.sumOf { it.toDouble() * it }, 1e-4)
        // For unit vectors this plain dot product is the cosine similarity.
        fun cosine(a: FloatArray, b: FloatArray) = a.indices.sumOf { a[it].toDouble() * b[it] }
        // An English extension of the phrase must score above an unrelated phrase in another
        // script.
        assertTrue(cosine(car, app.embedding.vector("a red car parked", true)) > cosine(car, app.embedding.vector("纸质文档", true)))
    }
}
