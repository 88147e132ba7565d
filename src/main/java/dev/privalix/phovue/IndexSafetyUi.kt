/*
 * Two composables drive the start of media indexing and show the memory and battery figures that
 * can hold it back. IndexStartAction reads many of the app's state flows to decide whether its
 * button is enabled and which label it shows. A click either asks for a model or opens a
 * confirmation dialog, and only confirming calls app.scheduleIndex. IndexResourcePanel reads the
 * same resource usage and applies the same ResourcePolicy.blocked check, so its pause warning
 * matches what disables the start button.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun IndexStartAction(
    app: PhovueApp,
    prepareModel: () -> Unit,
    complete: Boolean = false,
) {
    // Each collectAsState subscription recomposes this button whenever that flow emits, so the
    // enabled state and label follow the app's live state.
    val indexing by app.indexing.collectAsState()
    val starting by app.indexStarting.collectAsState()
    val basic by app.basicSearch.collectAsState()
    val scope by app.indexScope.collectAsState()
    val media by app.media.collectAsState()
    val model by app.models.current.collectAsState()
    val resources by app.resources.collectAsState()
    val catalogReady by app.catalogReady.collectAsState()
    // remember keeps the dialog flag across recompositions, but it starts again as false once this
    // composable leaves composition.
    var explain by remember { mutableStateOf(false) }
    // When resources is null, the let yields null and null != false is true, so missing usage data
    // does not disable the button; only a reading that ResourcePolicy.blocked rejects does.
    val enabled = catalogReady && !complete && !indexing && !starting &&
        resources?.let { !ResourcePolicy.blocked(it, basic) } != false &&
        scope.valid && scope.select(media).isNotEmpty() &&
        (!basic || app.visual.available())
    // Branches are tried in order, so complete outranks a running index: with complete and
    // indexing both true the label is index_state_complete.
    val label = when {
        complete -> R.string.index_state_complete
        indexing -> R.string.index_running
        starting -> R.string.index_starting
        !basic && model == null -> R.string.prepare_model
        basic -> R.string.index_start_basic
        else -> R.string.index_start_deep
    }
    Button(
        onClick = {
            when {
                // In deep mode with no current model, the click runs prepareModel instead of
                // opening the confirmation dialog.
                !basic && model == null -> prepareModel()
                basic && !app.visual.available() -> Unit
                else -> explain = true
            }
        },
        Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text(stringResource(label)) }

    // Confirming reads indexScope.value and media.value at click time, so it schedules the
    // selection current then, not the values from the last recomposition.
    if (explain) {
        AlertDialog(
            onDismissRequest = { explain = false },
            title = { Text(stringResource(R.string.index_confirm_title)) },
            text = {
                Text(stringResource(if (basic) R.string.index_basic_intro else R.string.index_deep_intro))
            },
            confirmButton = {
                TextButton(onClick = {
                    explain = false
                    app.scheduleIndex(app.indexScope.value.select(app.media.value))
                }) { Text(stringResource(R.string.index_policy_start)) }
            },
            dismissButton = {
                TextButton(onClick = { explain = false }) {
                    Text(stringResource(R.string.search_cancel))
                }
            },
        )
    }
}

@Composable
fun IndexResourcePanel(app: PhovueApp) {
    val basic by app.basicSearch.collectAsState()
    val usage by app.resources.collectAsState()
    val releasing by app.releasingMemory.collectAsState()
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.resource_panel_title),
            style = MaterialTheme.typography.titleMedium,
        )
        // Without a usage reading the panel shows only its title and the closing explanation.
        usage?.let {
            Text(
                stringResource(
                    R.string.resource_panel_values,
                    it.availableMiB,
                    it.appPssMiB,
                    it.batteryPercent,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // The basic flag goes into the check, so the same readings can show the warning in one
            // search mode and not in the other.
            if (ResourcePolicy.blocked(it, basic)) {
                Text(
                    stringResource(R.string.resource_guard_pause),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        Text(
            stringResource(R.string.index_resource_explained),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
