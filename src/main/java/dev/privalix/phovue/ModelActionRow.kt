/*
 * Lays out one model's action buttons in a flow row, based on its state string, its files and
 * loading. A model that is verified or has files present gets a button that calls useModel;
 * otherwise the main button calls downloadModel. Cancel, verify and delete text buttons follow,
 * each shown only for certain states or file presence. The loading flag disables the main and
 * delete buttons while work runs.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FlowRowScope.ModelActionRow(
  app: PhovueApp,
  spec: ModelSpec,
  scope: CoroutineScope,
  state: String,
  resourcePlan: CapacityAssessment,
  loading: MutableState<Boolean>,
  active: State<String>,
  wifi: MutableState<Boolean>,
  deletion: MutableState<String?>,
) {
  if (app.models.verified(spec.id) || app.models.filesPresent(spec.id)) {
    Button(
      onClick = { useModel(app = app, scope = scope, loading = loading, spec = spec) },
      enabled = !loading.value,
    ) {
      // The first match wins, so E5 always shows ready and an active 4B shows active.
      when {
        spec.id == "E5" -> Text(stringResource(R.string.state_ready))
        spec.id == active.value -> Text(stringResource(R.string.state_active))
        spec.id == "4B" -> Text(stringResource(R.string.model_installed_required))
        else -> Text(stringResource(R.string.activate))
      }
    }
  } else {
    // Disabled while downloading, waiting or verifying; otherwise memory eligibility is needed,
    // though the emulator override admits 4B alone.
    Button(
      onClick = { downloadModel(app = app, spec = spec, wifi = wifi) },
      enabled = !loading.value &&
        state !in setOf("downloading", "waiting", "verifying") &&
        (
          resourcePlan.memoryEligible ||
            (app.models.emulatorOverride && spec.id == "4B")
          ),
    ) {
      // Downloading and failed fall through to the download label.
      Text(
        when (state) {
          "verifying" -> stringResource(R.string.state_verifying)
          "waiting" -> stringResource(R.string.state_waiting)
          "paused" -> stringResource(R.string.resume_retry)
          else -> stringResource(R.string.download)
        },
      )
    }
  }
  if (state in setOf("downloading", "waiting")) {
    TextButton(
      onClick = { cancelDownload(app = app, spec = spec) },
    ) { Text(stringResource(R.string.cancel_clean)) }
  }
  // Verify shows only while files are absent, and it launches in scope.
  if (state in setOf("downloading", "waiting", "paused", "failed") &&
    !app.models.filesPresent(spec.id)
  ) {
    TextButton(
      onClick = { scope.launch { retryModelVerification(app = app, spec = spec) } },
    ) { Text(stringResource(R.string.verify)) }
  }
  // Delete only records spec.id in deletion; no files are removed here.
  if (app.models.filesPresent(spec.id)) {
    TextButton(
      onClick = { deletion.value = spec.id },
      enabled = !loading.value,
    ) { Text(stringResource(R.string.delete_model)) }
  }
}
