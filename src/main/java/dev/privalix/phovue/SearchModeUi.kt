/*
 * Renders two Compose panels that read and write PhovueApp state: one picks basic or deep search
 * and starts the model downloads each mode needs, and the other edits the IndexScope (date range,
 * photo/video flags and album set) used for indexing. Both collect StateFlows with collectAsState,
 * so every emitted value recomposes them. Both also lock their controls while indexing or
 * indexStarting is true. Scope edits all go through the local update helper, which publishes the
 * new value and then calls app.saveScope().
 */
package dev.privalix.phovue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneOffset

/** Switches between basic and deep search and offers the model downloads each mode needs. */
@Composable
fun SearchModePanel(app: PhovueApp, compact: Boolean = false) {
    val basicMode by app.basicSearch.collectAsState()
    val indexing by app.indexing.collectAsState()
    val indexStarting by app.indexStarting.collectAsState()
    val downloads by app.models.downloads.collectAsState()
    val activeModel by app.models.current.collectAsState()
    val scope = rememberCoroutineScope()
    val basicId = app.visual.recommended
    // This is null until a download for the recommended id exists, and every later use goes
    // through safe calls.
    val basicDownload = downloads[basicId]
    val basicReady = app.visual.available()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The arguments are selected, onClick and label in that order. Both chips are disabled
            // while an index run is active or starting, so the mode cannot change in the middle of
            // a run.
            FilterChip(basicMode, { app.selectSearchMode(true) }, { Text("Basic") },
                enabled = !indexing && !indexStarting)
            FilterChip(!basicMode, { app.selectSearchMode(false) }, { Text("Deep semantic") },
                enabled = !indexing && !indexStarting)
        }
        // The deep-search setup block appears only when deep mode is selected and
        // app.models.current has no model yet.
        if (!basicMode && activeModel == null) {
            val fastDownload = downloads["2B"]
            // With no download entry, fastDownload?.state is null, which is not in the set, so the
            // button stays enabled and no progress bar is drawn.
            val fastBusy = fastDownload?.state in setOf("waiting", "downloading", "verifying")
            Button(
                {
                    // When both "2B" and "E5" are verified, the button launches warmOnnxQuery on
                    // the composition scope and switches to deep mode only if that call returns
                    // true. Otherwise it starts the "2B" download. The label on the next lines
                    // tests the same condition, so the text always matches the action.
                    if (app.models.verified("2B") && app.models.verified("E5")) scope.launch {
                        if (app.warmOnnxQuery()) app.selectSearchMode(false)
                    } else app.models.start("2B", false)
                },
                Modifier.fillMaxWidth(),
                enabled = !fastBusy && !indexing && !indexStarting,
            ) { Text(stringResource(if (app.models.verified("2B") && app.models.verified("E5")) R.string.deep_enable else R.string.deep_download)) }
            // Progress is passed as a lambda, so the bar reads the fraction when it draws. A
            // missing entry shows 0.
            if (fastBusy) LinearProgressIndicator({ fastDownload?.fraction ?: 0f }, Modifier.fillMaxWidth())
        }
        if (basicMode) {
            Text(stringResource(R.string.basic_hint),
                style = MaterialTheme.typography.bodySmall)
            // While the visual model is unavailable, this block shows progress, a download button
            // and any failure notice.
            if (!basicReady) {
                Text(stringResource(R.string.search_preparing), style = MaterialTheme.typography.bodySmall)
                val basicBusy = basicDownload?.state in setOf("waiting", "downloading", "verifying")
                if (basicBusy) {
                    LinearProgressIndicator({ basicDownload?.fraction ?: 0f }, Modifier.fillMaxWidth())
                    // The fraction is scaled and truncated by toInt, so 0.456 is shown as "45%".
                    Text("${((basicDownload?.fraction ?: 0f) * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                }
                Button(
                    { app.models.start(basicId, false) },
                    Modifier.fillMaxWidth(),
                    enabled = !basicBusy && !indexing && !indexStarting,
                ) { Text("${stringResource(R.string.basic_download)} · ${app.models.specs.first { it.id == basicId }.bytes / 1_000_000} MB") }
                // A failed state does not count as busy, so the download button above stays
                // enabled for another attempt while this notice is shown.
                if (basicDownload?.state == "failed") {
                    Text(
                        stringResource(R.string.basic_fallback_needed),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (!compact) {
                Text(stringResource(R.string.basic_ready),
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun IndexScopePanel(app: PhovueApp) {
    val scope by app.indexScope.collectAsState()
    val media by app.media.collectAsState()
    val indexing by app.indexing.collectAsState()
    val indexStarting by app.indexStarting.collectAsState()
    // This holds "from" or "through" while a date dialog is open, and null otherwise. The key
    // decides which end of the range the dialog edits.
    var datePicker by remember { mutableStateOf<String?>(null) }
    var albumPicker by remember { mutableStateOf(false) }
    // Every scope control below is disabled while indexing is running or starting.
    val unlocked = !indexing && !indexStarting
    // Publishes the new scope and persists it.
    fun update(value: IndexScope) {
        app.indexScope.value = value
        app.saveScope()
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.scope_title), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // recentYear() supplies the date range, and photos, videos and albums are copied from
            // the current scope. Only the dates are replaced.
            OutlinedButton({ update(IndexScope.recentYear().copy(photos = scope.photos, videos = scope.videos, albums = scope.albums)) }, enabled = unlocked) { Text("Recent year") }
            // Null bounds mean there is no limit on that side. The cards then show
            // scope_unlimited.
            OutlinedButton({ update(scope.copy(from = null, through = null)) }, enabled = unlocked) { Text("All time") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Pairing each key with its date lets one card body serve both ends of the range. The
            // key picks the label and sets datePicker when the card is tapped.
            listOf("from" to scope.from, "through" to scope.through).forEach { (key, date) ->
                OutlinedCard(
                    { datePicker = key },
                    Modifier.weight(1f),
                    enabled = unlocked,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            stringResource(if (key == "from") R.string.scope_start else R.string.scope_end),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(date?.toString() ?: stringResource(R.string.scope_unlimited), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FilterChip(scope.photos, { update(scope.copy(photos = !scope.photos)) }, { Text("Photos") }, enabled = unlocked)
            FilterChip(scope.videos, { update(scope.copy(videos = !scope.videos)) }, { Text("Videos") }, enabled = unlocked)
        }
        OutlinedButton({ albumPicker = true }, enabled = unlocked) {
            // With no albums chosen, the button shows the generic label. Otherwise it shows the
            // selected count.
            Text(if (scope.albums.isEmpty()) stringResource(R.string.scope_albums) else stringResource(R.string.scope_album_selected, scope.albums.size))
        }
        if (scope.albums.isNotEmpty()) {
            Text(
                scope.albums.sorted().take(2).joinToString(" · ") +
                    if (scope.albums.size > 2) " · +${scope.albums.size - 2}" else "",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The validity rule belongs to IndexScope. This panel only shows the error text when valid
        // is false and does not block any edit.
        if (!scope.valid) {
            Text(stringResource(R.string.scope_invalid),
                color = MaterialTheme.colorScheme.error)
        }
    }
    datePicker?.let { key ->
        val initial = if (key == "from") scope.from else scope.through
        // The LocalDate is converted to epoch millis at UTC midnight, which is the form DatePicker
        // uses for its selection.
        val initialMillis = initial
            ?.atStartOfDay(ZoneOffset.UTC)
            ?.toInstant()
            ?.toEpochMilli()
        // This state is created inside the let block, so it leaves composition when the dialog
        // closes. Each reopening therefore starts from the stored date again.
        val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
        DatePickerDialog(
            { datePicker = null },
            {
                TextButton({
                    // selectedDateMillis is turned back into a LocalDate in UTC, the same zone
                    // as initialMillis, so the picked day does not shift with the device time zone. If
                    // nothing is selected, the scope is left as it is, but the dialog still
                    // closes.
                    state.selectedDateMillis?.let { millis ->
                        val picked = Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC).toLocalDate()
                        update(if (key == "from") scope.copy(from = picked) else scope.copy(through = picked))
                    }
                    datePicker = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton({ datePicker = null }) { Text("Cancel") } },
        ) { DatePicker(state) }
    }
    if (albumPicker) {
        // The working selection is copied from scope.albums when the dialog enters composition.
        // Clear, Close and dismiss only affect this copy. Nothing is saved until the button at the
        // bottom is pressed.
        var pending by remember { mutableStateOf(scope.albums) }
        // Media is grouped by album name, and toSortedMap orders the groups alphabetically. The
        // grouping is recomputed only when the media list changes.
        val albums = remember(media) { media.groupBy { it.album }.toSortedMap().entries.toList() }
        Dialog(
            onDismissRequest = { albumPicker = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The Surface fills the screen because usePlatformDefaultWidth is false.
            // systemBarsPadding keeps its content clear of the status and navigation bars.
            Surface(Modifier.fillMaxSize().systemBarsPadding(), color = MaterialTheme.colorScheme.background) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(R.string.scope_pick_albums), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        TextButton({ albumPicker = false }) { Text("Close") }
                    }
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The summary takes two arguments: the number of albums found in media and
                        // the number currently selected.
                        Text(stringResource(R.string.scope_album_summary, albums.size, pending.size), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        TextButton({ pending = emptySet() }) { Text("Clear") }
                    }
                    Text(stringResource(R.string.scope_album_hint),
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    LazyVerticalGrid(
                        GridCells.Fixed(2),
                        Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Album names are used as stable item keys, so a cell keeps its identity
                        // when the list is regrouped.
                        items(albums, key = { it.key }) { (album, items) ->
                            val selected = album in pending
                            Column(
                                Modifier.semantics { this.selected = selected }.clickable {
                                    pending = if (selected) pending - album else pending + album
                                },
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Box(
                                    Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant),
                                ) {
                                    // groupBy never produces an empty list, so first() always has
                                    // an item. Its uri serves as the album cover, cropped to a
                                    // square.
                                    AsyncImage(
                                        items.first().uri,
                                        null,
                                        Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(selected, null)
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        album,
                                        Modifier.weight(1f),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // This shows how many media items fall in the album.
                                    Text(
                                        "${items.size}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    // The selection is saved and the dialog closed. An empty set is written back
                    // as-is, and the label on the next line says that means using all albums.
                    Button(
                        { update(scope.copy(albums = pending)); albumPicker = false },
                        Modifier.fillMaxWidth().padding(16.dp),
                    ) { Text(if (pending.isEmpty()) stringResource(R.string.scope_use_all_albums) else stringResource(R.string.scope_use_albums, pending.size)) }
                }
            }
        }
    }
}
