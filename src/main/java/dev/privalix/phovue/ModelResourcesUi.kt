/*
 * Shows a card that compares this device's RAM and free storage with what the selected model
 * needs, using the capacity plan from models.capacity. The plan is cached with remember and
 * recomputed when refreshVersion, version or modelId changes. The refresh icon bumps
 * refreshVersion to recompute it. The release button first frees model memory through the
 * application and then bumps refreshVersion. The application's releasing flow disables the button
 * and changes its label while a release is in progress.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Divides by 2^30 and keeps two decimals, so 1610612736 bytes becomes "1.50 GiB". Locale.ROOT
 * keeps a dot as the decimal separator whatever the device locale is.
 */
fun byteLabel(bytes: Long): String =
    String.format(Locale.ROOT, "%.2f GiB", bytes.toDouble() / (1L shl 30))

@Composable
fun ModelResourcesPanel(models: Models, version: String, modelId: String = "4B") {
    val context = LocalContext.current
    // This cast requires the application class to be PhovueApp; otherwise it throws
    // ClassCastException.
    val app = context.applicationContext as PhovueApp
    val releasing by app.releasingMemory.collectAsState()
    // Starts false and is set to true only after a release finishes. Nothing in this composable
    // sets it back to false.
    var releaseCompleted by remember { mutableStateOf(false) }
    var refreshVersion by remember { mutableIntStateOf(0) }
    // Bumping refreshVersion re-runs the capacity assessment.
    val plan = remember(refreshVersion, version, modelId) { models.capacity(modelId) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.4f)
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // first throws NoSuchElementException if no spec has this modelId, so the id must
            // match an entry in models.specs.
            val model = models.specs.first { it.id == modelId }
            Text(model.displayName, color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
            Row {
                Text(stringResource(R.string.resource_total_ram), Modifier.weight(1f))
                // A null reading shows the "unavailable" text instead of a size.
                Text(plan.device.totalRam?.let(::byteLabel) ?: stringResource(R.string.metadata_unavailable))
            }
            Row {
                Text(stringResource(R.string.resource_available_ram), Modifier.weight(1f))
                Text(plan.device.availableRam?.let(::byteLabel) ?: stringResource(R.string.metadata_unavailable))
            }
            Row {
                Text(stringResource(R.string.resource_free_storage), Modifier.weight(1f))
                Text(plan.device.freeStorage?.let(::byteLabel) ?: stringResource(R.string.metadata_unavailable))
            }
            Row {
                Text(stringResource(R.string.resource_required), Modifier.weight(1f))
                Text(byteLabel(plan.requiredBytes))
            }
            // The reserved row is shown only when the reservation is positive, so a zero value
            // hides it.
            if (plan.space.otherReservations > 0L) {
                Row {
                    Text(stringResource(R.string.resource_reserved), Modifier.weight(1f))
                    Text(byteLabel(plan.space.otherReservations))
                }
            }
            Text(
                stringResource(R.string.resource_margins),
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp,
            )
            if (!plan.storageEligible) {
                Text(
                    stringResource(R.string.resource_storage_low),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (!plan.memoryEligible) {
                Text(
                    stringResource(
                        if (models.emulatorOverride && modelId == "4B") {
                            R.string.resource_emulator
                        } else {
                            R.string.resource_memory_low
                        },
                    ),
                    fontSize = 12.sp,
                )
            }
            OutlinedButton(
                onClick = {
                    app.scope.launch {
                        app.releaseModelMemory()
                        // Bumping refreshVersion after the release re-reads capacity, so the
                        // available RAM shown reflects any memory that was freed.
                        refreshVersion++
                        releaseCompleted = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !releasing,
            ) {
                Text(
                    stringResource(
                        if (releasing) R.string.memory_releasing else R.string.memory_release,
                    ),
                )
            }
            // Shows the hint text until a release has completed, then shows the confirmation text
            // instead.
            Text(
                stringResource(
                    if (releaseCompleted) R.string.memory_released else R.string.memory_release_hint,
                ),
                fontSize = 12.sp,
            )
            // Recomputes the plan without releasing any memory.
            IconButton(onClick = { refreshVersion++ }) {
                Icon(Icons.Default.Refresh, stringResource(R.string.resource_refresh))
            }
        }
    }
}
