package dev.privalix.phovue

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun tr(id: Int, vararg args: Any): String = stringResource(id, *args)

/** Labels of the model action row, read from the string resources. */
internal object strings {
    val ready: String @Composable get() = stringResource(R.string.state_ready)
    val modelActive: String @Composable get() = stringResource(R.string.state_active)
    val modelInstalledRequired4B: String @Composable get() = stringResource(R.string.model_installed_required)
    val verifiedUseModel: String @Composable get() = stringResource(R.string.activate)
    val verifyingBusy: String @Composable get() = stringResource(R.string.state_verifying)
    val waitingForWifiShort: String @Composable get() = stringResource(R.string.state_waiting)
    val resumeShort: String @Composable get() = stringResource(R.string.resume_retry)
    val download: String @Composable get() = stringResource(R.string.download)
    val cancel: String @Composable get() = stringResource(R.string.cancel_clean)
    val retryVerification: String @Composable get() = stringResource(R.string.verify)
    val deleteUnused: String @Composable get() = stringResource(R.string.delete_model)
}
