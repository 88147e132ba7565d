/*
 * Formats byte counts as binary-unit text and renders a Compose column that describes one download
 * snapshot. DownloadDetails picks a progress, saved or not-started line from the snapshot's
 * counts. It then adds rate, file name, waiting and error lines keyed on the snapshot's state
 * string, and transferBytes produces every size it shows.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Thresholds are checked from the largest down, so a value takes the first unit it reaches. Zero
 * and negative values land in the KiB branch, and Locale.ROOT keeps the decimal point a dot on
 * every device.
 */
fun transferBytes(bytes: Long): String = when {
    bytes >= ResourceBudget.GIB -> "%.2f GiB".format(Locale.ROOT, bytes.toDouble() / ResourceBudget.GIB)
    bytes >= ResourceBudget.MIB -> "%.1f MiB".format(Locale.ROOT, bytes.toDouble() / ResourceBudget.MIB)
    else -> "%.1f KiB".format(Locale.ROOT, bytes.toDouble() / 1024.0)
}

@Composable
fun DownloadDetails(snapshot: DownloadSnapshot, sharedStatus: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        if (sharedStatus != null)
            Text(stringResource(R.string.shared_download_status, sharedStatus), color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
        if (snapshot.showProgress) {
            Text(stringResource(R.string.download_file_progress), fontSize = 11.sp)
            LinearProgressIndicator(progress = { snapshot.fraction }, Modifier.fillMaxWidth())
            Text(stringResource(R.string.download_bytes, snapshot.percent, transferBytes(snapshot.downloaded), transferBytes(snapshot.total)), fontSize = 13.sp)
        } else if (snapshot.downloaded == snapshot.total) {
            // Reached when progress is hidden and the two counts match, which includes both being
            // zero.
            Text(stringResource(R.string.download_saved, transferBytes(snapshot.total)), fontSize = 13.sp)
        } else {
            Text(stringResource(R.string.download_not_started), fontSize = 13.sp)
        }
        // The rate shows only while downloading and with a positive speed, so a zero reading is
        // hidden.
        if (snapshot.state == "downloading" && snapshot.bytesPerSecond > 0)
            Text(stringResource(R.string.download_rate, transferBytes(snapshot.bytesPerSecond)), fontSize = 12.sp)
        // The file name appears only in the downloading and verifying states, and never when it is
        // blank.
        if (snapshot.fileName.isNotBlank() && snapshot.state in setOf("downloading", "verifying"))
            Text(snapshot.fileName, color = MaterialTheme.colorScheme.outline, fontSize = 11.sp)
        if (snapshot.state == "waiting")
            Text(stringResource(R.string.download_waiting), fontSize = 12.sp)
        if (snapshot.state == "failed") {
            // Unknown or null error codes fall through to the generic retry message.
            val message = when (snapshot.error) {
                "checksum" -> R.string.download_checksum_error
                "network" -> R.string.download_network_error
                "storage" -> R.string.resource_storage_low
                "memory" -> R.string.resource_memory_low
                else -> R.string.download_retry_error
            }
            Text(stringResource(message), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
