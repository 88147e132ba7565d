/*
 * Shows a button that opens a dialog for passing these coordinates to an external map. The dialog
 * holds an on/off switch saved in the "maps" preferences, a region choice and a copy-to-clipboard
 * action. Continuing calls MapRouter.open with the parsed point and the chosen region. Continue is
 * allowed only when the switch is on and the point has a WGS84 system. A false result from the
 * router keeps the dialog open and shows an error line.
 */
package dev.privalix.phovue

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun OnlineMapEntry(app: PhovueApp, latitude: Double, longitude: Double, coordinateSystem: String) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Starts from the saved choice, which is false when nothing has been saved, so the feature
    // stays off until the user turns it on.
    var enabled by remember { mutableStateOf(app.getSharedPreferences("maps", Context.MODE_PRIVATE).getBoolean("enabled", false)) }
    // The region choice is not saved and starts at AUTO whenever this state is created.
    var region by remember { mutableStateOf(MapRegion.AUTO) }
    var failed by remember { mutableStateOf(false) }
    // Rebuilt only when an input changes. If the MapPoint constructor throws, the result is null
    // instead of crashing the composition.
    val point = remember(latitude, longitude, coordinateSystem) { runCatching { MapPoint(latitude, longitude, coordinateSystem) }.getOrNull() }
    TextButton(onClick = { open = true }) { Text(stringResource(R.string.online_map)) }
    if (open) {
        // For a null point, point?.coordinateSystem is null and never equals "WGS84", so Continue
        // stays disabled and point!! is not reached. The comparison ignores case, so "wgs84" also
        // passes.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    enabled = enabled && point?.coordinateSystem?.uppercase() == "WGS84",
                    onClick = {
                        if (MapRouter.open(context, point!!, region)) open = false else failed = true
                    }
                ) { Text(stringResource(R.string.map_continue)) }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.online_map)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.map_external))
                    Text(stringResource(R.string.map_disclosure))
                    Text(stringResource(R.string.map_hint))
                    Text("$latitude, $longitude · $coordinateSystem")
                    Row {
                        // Updates the UI state and writes the same value back with apply(), which
                        // saves asynchronously.
                        Switch(enabled, { enabled = it; app.getSharedPreferences("maps", Context.MODE_PRIVATE).edit().putBoolean("enabled", it).apply() })
                        Text(stringResource(R.string.map_enabled))
                    }
                    listOf(
                        MapRegion.AUTO to R.string.map_auto,
                        MapRegion.MAINLAND_CHINA to R.string.map_china,
                        MapRegion.OTHER to R.string.map_global
                    ).forEach { (value, label) ->
                        Row { RadioButton(region == value, { region = value }); Text(stringResource(label)) }
                    }
                    // Shown both for a system other than WGS84 and when point is null.
                    if (point?.coordinateSystem?.uppercase() != "WGS84") Text(stringResource(R.string.unknown_coordinates))
                    if (failed) Text(stringResource(R.string.no_map), color = MaterialTheme.colorScheme.error)
                    // Copies only the latitude and longitude as given, for example "31.2, 121.5",
                    // without the coordinate system.
                    TextButton(onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("Original coordinates", "$latitude, $longitude"))
                    }) { Text(stringResource(R.string.copy_coordinates)) }
                }
            }
        )
    }
}
