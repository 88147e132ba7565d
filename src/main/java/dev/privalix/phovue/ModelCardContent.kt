/*
 * Renders one model's card: a header with icon and subtitle, size and state, remaining download, a
 * memory verdict, optional budget details, warnings, the E5 download status, action buttons and
 * reclaimable space. Most figures are fresh `app.models` queries made on each recomposition. The
 * capacity assessment is instead cached with `remember` and recomputed only when `refreshTick` or
 * `transfer` changes, so callers bump `refreshTick` to force a new check. `scope`, `loading`,
 * `active`, `wifi` and `deletion` are not used here beyond being passed to `ModelActionRow`.
 * `showDetails` is state local to this card.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is needed for `FlowRow`, which holds the action buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ModelCardContent(
    spec: ModelSpec,
    app: PhovueApp,
    stateName: String,
    transfer: DownloadSnapshot,
    refreshTick: MutableIntState,
    downloads: State<Map<String, DownloadSnapshot>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    active: State<String>,
    wifi: MutableState<Boolean>,
    deletion: MutableState<String?>,
) {
    Column(
        Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "4B" gets the purple tint and every other id gets teal.
            Icon(
                Icons.Outlined.ViewInAr,
                null,
                Modifier.size(36.dp),
                if (spec.id == "4B") Purple else Color(0xFF4CABA9),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = spec.displayName,
                    fontWeight = FontWeight.Bold,
                    fontSize = 21.sp,
                )
                // Any id not listed here, "8B" included, falls through to the `catalog_8b` text.
                Text(
                    when (spec.id) {
                        "4B" -> stringResource(R.string.model_detail)
                        "2B" -> stringResource(R.string.model_light)
                        "Q25-3B" -> stringResource(R.string.catalog_q25)
                        else -> stringResource(R.string.catalog_8b)
                    },
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
        }
        // Uses decimal gigabytes, so 2_500_000_000 bytes shows as "2.50 GB". `String.format` uses
        // the default locale, so the decimal separator can be a comma.
        Text(
            String.format("%.2f GB · %s", spec.bytes / 1_000_000_000.0, stringResource(app.models.labelResource(stateName))),
            color = Muted,
            fontSize = 13.sp,
        )
        // Calls `capacity` directly rather than using the cached `assessment`, so this figure is
        // recomputed on every recomposition.
        Text(
            stringResource(R.string.download_remaining, byteLabel(app.models.capacity(spec.id).space.downloadRemaining)),
            color = Muted,
            fontSize = 12.sp,
        )
        // Keyed on the tick value and the transfer snapshot, so a progress update or a tick bump
        // re-runs the capacity check.
        val assessment = remember(refreshTick.intValue, transfer) {
            app.models.capacity(spec.id)
        }
        // Free memory the model needs at runtime
        val reserve = (
            when (spec.id) {
                "Q25-3B" -> 4L
                "4B" -> 6L
                "8B" -> 12L
                else -> 3L
            } * ResourceBudget.GIB
        )
        // Total device memory expected for the model
        val budget = (
            when (spec.id) {
                "4B" -> 12L
                "8B" -> 24L
                else -> 8L
            } * ResourceBudget.GIB
        )
        // Branch order matters. Unknown RAM is reported first, so the `?: 0L` fallbacks below are
        // never reached with null. Next comes an eligible verdict, then the emulator override for
        // "4B", then a device too small overall. For example, "8B" on a 16 GiB device gives 16 <
        // 24, so it shows `memory_device_low`. Only a large enough device with too little free RAM
        // reaches the last message, which compares available RAM with `reserve`.
        Text(
            when {
                assessment.device.totalRam == null || assessment.device.availableRam == null -> stringResource(
                    R.string.metadata_unavailable
                )
                assessment.memoryEligible -> stringResource(R.string.memory_check_ok)
                app.models.emulatorOverride && spec.id == "4B" -> stringResource(R.string.resource_emulator)
                (assessment.device.totalRam ?: 0L) < budget -> stringResource(R.string.memory_device_low)
                else -> stringResource(
                    R.string.memory_check_low,
                    byteLabel(assessment.device.availableRam ?: 0L),
                    byteLabel(reserve)
                )
            },
            color = if (assessment.memoryEligible) Color(0xFF208D7D) else Muted,
            fontSize = 13.sp,
        )
        // Remembered per card, so it survives recomposition. The button only ever sets it to true.
        var showDetails by remember { mutableStateOf(false) }
        TextButton(onClick = {
            showDetails = true
        }) {
            Text(stringResource(R.string.button_details_menu))
        }
        if (showDetails) {
            Text(
                stringResource(R.string.ram_budget, byteLabel(budget), byteLabel(reserve)),
                color = Muted,
                fontSize = 12.sp,
            )
            Text(
                stringResource(R.string.ram_policy_explanation),
                color = Muted,
                fontSize = 12.sp,
            )
            // The runtime disk budget is the sum of the runtime cache, index headroom and safety
            // margin from the assessment.
            Text(
                stringResource(
                    R.string.runtime_disk_budget,
                    byteLabel(assessment.space.runtimeCache + assessment.space.indexHeadroom + assessment.space.safety)
                ),
                color = Muted,
                fontSize = 12.sp,
            )
        }
        // Shown in the theme's error color whenever the assessment says storage is insufficient.
        if (!assessment.storageEligible) Text(
            stringResource(R.string.resource_storage_low),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
        )
        if (spec.id in setOf("Q25-3B", "8B")) Text(
            stringResource(R.string.catalog_experimental),
            color = Muted,
            fontSize = 12.sp,
        )
        // Prefers the live entry in the downloads map, and asks `app.models` for the E5 transfer
        // only when the map has no E5 key.
        val e5 = downloads.value["E5"] ?: app.models.transfer("E5")
        // The notice appears only when the model's files are absent and memory is ineligible. It
        // uses the same "4B" emulator exemption as the memory verdict above.
        if (!app.models.filesPresent(spec.id) && !assessment.memoryEligible && !(app.models.emulatorOverride && spec.id == "4B")) Text(
            stringResource(R.string.download_memory_blocked),
            color = Muted,
            fontSize = 12.sp,
        )
        // The percentage is appended only for the "downloading", "waiting" and "verifying" states.
        // For example, downloading at 40 shows the state label followed by " · 40%".
        DownloadDetails(
            transfer,
            stringResource(e5.state.let(app.models::labelResource)) + if (e5.state in setOf(
                    "downloading",
                    "waiting",
                    "verifying"
                )
            ) " · ${e5.percent}%" else ""
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ModelActionRow(
                app,
                spec,
                scope,
                stateName,
                assessment,
                loading,
                active,
                wifi,
                deletion,
            )
        }
        // `releasableBytes` is queried once for the condition and again for the label, and the
        // line is hidden when the result is zero or less.
        if (app.models.releasableBytes(spec.id) > 0L) Text(
            stringResource(R.string.releasable, byteLabel(app.models.releasableBytes(spec.id))),
            color = Muted,
            fontSize = 12.sp,
        )
    }
}
