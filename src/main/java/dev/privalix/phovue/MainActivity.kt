/*
 * Hosts the Compose UI and keeps the application's activityVisible flag in step with onStart and
 * onStop. It also asks the application to scan on every resume.
 */
package dev.privalix.phovue

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PhovueTheme { PhovueApp(application as PhovueApp) }
        }
    }

    override fun onStart() {
        super.onStart()
        (application as PhovueApp).activityVisible = true
    }

    /**
     * The flag is cleared before the superclass stop logic runs.
     */
    override fun onStop() {
        (application as PhovueApp).activityVisible = false
        super.onStop()
    }

    /**
     * Runs after onStart on each return to the foreground, so visibility is already true when the
     * scan starts.
     */
    override fun onResume() {
        super.onResume()
        (application as PhovueApp).scan()
    }
}
