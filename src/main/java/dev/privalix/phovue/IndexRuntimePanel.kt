/*
 * Composable panel that shows indexing progress and an estimated time remaining, built from state
 * flows on PhovueApp that are collected with collectAsState. While an item is being indexed, one
 * effect updates an elapsed-seconds counter once per second. A second effect asks app.store for an
 * IndexEstimate on the IO dispatcher every ten seconds. The headline picks a learning, empty,
 * range or single-value message from that estimate, and duration turns seconds into hours and
 * minutes.
 */
package dev.privalix.phovue

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun IndexRuntimePanel(app: PhovueApp) {
    val basicOnlyEnabled by app.basicSearch.collectAsState()
    val deepModelProfile by app.models.current.collectAsState()
    // When basic-only search is on, the visual profile is used instead of the deep model profile,
    // so the estimate follows whichever model is actually in use.
    val modelProfile = if (basicOnlyEnabled) app.visual.profile else deepModelProfile
    val backend by app.engineBackend.collectAsState()
    val status by app.indexing.collectAsState()
    val prepare by app.indexStarting.collectAsState()
    val itemStarted by app.indexItemStarted.collectAsState()
    var elapsedSeconds by remember { mutableLongStateOf(0L) }
    // The effect restarts whenever status or itemStarted changes. The loop exits once indexing
    // stops or itemStarted is 0, and elapsedSeconds then keeps its last value.
    LaunchedEffect(status, itemStarted) {
        while (status && itemStarted > 0L) {
            // Integer division truncates, so 2,500 ms since the item started shows as 2 seconds.
            elapsedSeconds = (SystemClock.elapsedRealtime() - itemStarted) / 1000
            delay(1_000)
        }
    }
    val selected by app.indexSelection.collectAsState()
    val progress by app.indexStatus.collectAsState()
    var estimate by remember { mutableStateOf(IndexEstimate()) }
    var gpu by remember { mutableStateOf(false) }
    val estimateScope = rememberCoroutineScope()
    val releasing by app.releasingMemory.collectAsState()

    // Recompute the estimate every 10 seconds while the inputs stay the same.
    LaunchedEffect(
        modelProfile,
        backend,
        status,
        selected,
        progress,
    ) {
        while (true) {
            // The store lookup runs off the main thread, and "2B" is passed whenever no profile is
            // available. While indexing, the estimate covers the current selection. Otherwise it
            // covers whatever the index scope selects from all stored media.
            estimate = withContext(Dispatchers.IO) {
                app.store.indexEstimate(
                    modelProfile ?: "2B",
                    backend,
                    if (status) selected else app.indexScope.value.select(app.store.media()),
                )
            }
            delay(10_000)
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.index_eta_title),
            style = MaterialTheme.typography.titleMedium,
        )
        // The spinner and progress text appear both while preparing and while running, but the
        // per-item elapsed time appears only while running.
        if (status || prepare) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Text(progress)
            }
            if (status) {
                Text(
                    stringResource(R.string.index_item_elapsed, elapsedSeconds),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // When idle, the last progress message stays visible as long as it is not blank.
        if (!status && !prepare && progress.isNotBlank()) Text(progress)
        // The branches are checked in order, so past the warming case seconds is known to be
        // non-null for the !! dereferences below.
        val warming = estimate.seconds == null
        val empty = estimate.remainingUnits == 0L
        Text(
            when {
                warming ->
                    stringResource(
                        R.string.index_eta_learning,
                        estimate.samples,
                    )
                empty -> stringResource(R.string.index_eta_empty)
                // A range is shown only when the upper bound exceeds the estimate by more than
                // 15%. With seconds 600, an upper of 700 exceeds 690 and shows a range, while an
                // upper of 680 shows a single value.
                estimate.upperSeconds!! > estimate.seconds!! * 1.15 ->
                    stringResource(
                        R.string.index_eta_range,
                        duration(app, estimate.seconds!!),
                        duration(app, estimate.upperSeconds!!),
                    )
                else -> stringResource(R.string.index_eta_value, duration(app, estimate.seconds!!))
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            stringResource(
                R.string.index_eta_detail,
                estimate.remainingUnits,
                estimate.samples,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            stringResource(R.string.index_eta_hint),
            style = MaterialTheme.typography.bodySmall,
        )
        if (estimate.videoExtrapolated) {
            Text(
                stringResource(R.string.index_eta_video_hint),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The backend is labelled active during indexing and last-used otherwise.
        Text(
            stringResource(
                if (status) R.string.index_backend_active else R.string.index_backend_last,
                backend,
            ),
        )
    }
}

private fun duration(app: PhovueApp, seconds: Long): String {
    val hours = seconds / 3600
    // Leftover seconds are rounded up to whole minutes. For 3,725 seconds, hours is 1 and the
    // remainder of 125 becomes (125+59)/60 = 3 minutes.
    val minutes = (((seconds % 3600) + 59) / 60)
    // Rounding can produce 60 minutes, which carries into the hour. For 3,599 seconds, minutes is
    // 60, so the result is 1 hour and 0 minutes.
    return app.getString(
        R.string.index_eta_duration,
        hours + minutes / 60,
        minutes % 60,
    )
}
