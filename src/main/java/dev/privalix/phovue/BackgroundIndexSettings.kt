/*
 * Shows whether the app is exempt from battery optimization and opens the matching system screen,
 * with a notification prompt that appears only while notifications are off. Both flags are read
 * once when the composable first enters composition. They are read again whenever a launched
 * screen or the permission dialog returns, so the labels follow choices the user made outside the
 * app. Every settings screen goes through one shared launcher, and that launcher's callback is the
 * only place both flags are refreshed.
 */
package dev.privalix.phovue

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

@Composable
fun BackgroundIndexSettings(app: PhovueApp) {
    val context = LocalContext.current
    val power = app.getSystemService(PowerManager::class.java)
    // remember keeps the first reading across recompositions, so a change made while this screen
    // stays open shows only after a launcher callback runs.
    var unrestricted by remember { mutableStateOf(power.isIgnoringBatteryOptimizations(app.packageName)) }
    var alerts by remember { mutableStateOf(NotificationManagerCompat.from(app).areNotificationsEnabled()) }
    // The activity result itself is ignored; coming back from any settings screen simply
    // re-queries both flags.
    val refreshed = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        unrestricted = power.isIgnoringBatteryOptimizations(app.packageName)
        alerts = NotificationManagerCompat.from(app).areNotificationsEnabled()
    }
    // The granted or denied answer is not used directly; the state always comes from asking the
    // notification manager again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        alerts = NotificationManagerCompat.from(app).areNotificationsEnabled()
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.background_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.background_hint), style = MaterialTheme.typography.bodySmall)
        // The status line and the button label below both switch on the same flag, so they always
        // agree.
        Text(
            stringResource(if (unrestricted) R.string.background_unrestricted else R.string.background_restricted),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = {
                // Falls back to the app details page when no activity handles the requested screen.
                val requested = if (unrestricted) {
                    // An app that is already exempt gets no request dialog, only its details page,
                    // where the user can change the setting by hand.
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${app.packageName}"),
                    )
                } else {
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${app.packageName}"),
                    )
                }
                val target = if (requested.resolveActivity(context.packageManager) == null) {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
                } else {
                    // The direct exemption request is used only when some activity resolves it.
                    requested
                }
                refreshed.launch(target)
            },
        ) {
            Text(stringResource(if (unrestricted) R.string.background_system else R.string.background_exempt))
        }
        // After the user enables notifications and returns, the refreshed flag removes this button
        // on the next recomposition.
        if (!alerts) {
            TextButton(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // Only on Android 13 and later without the grant does the runtime dialog
                        // appear; older versions have no such permission to request.
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Permission already granted or not requestable: open the app's notification settings.
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                        // Sent through the shared launcher so that returning re-reads the battery
                        // flag as well as the notification flag.
                        refreshed.launch(intent)
                    }
                },
            ) { Text(stringResource(R.string.background_notifications)) }
        }
    }
}
