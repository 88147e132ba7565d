package dev.privalix.phovue

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * README's start: runs MainActivity in its host, Robolectric, doing the host's part only (the
 * device's media store and model host are set up by ShadowPhovueApp; media access is granted unless
 * -Dphovue.media=denied), lets it settle, and writes what shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<PhovueApp>()
        ShadowPhovueApp.models
        if (System.getProperty("phovue.media", "granted") != "denied")
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settle = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < settle && app.message.value == app.getString(R.string.media_prepare)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(25) }
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val out = File("target/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Phovue started: \"${app.message.value}\", ${app.media.value.size} items, ${app.albumSnapshot.value.size} albums; screen ${view.width}x${view.height} -> $out")
    }
}
