/*
 * Builds the app's secondary Compose screens: a settings list, a first-run onboarding screen, a
 * renderer for stored image analyses, and a page for comparing model output on one media item.
 * SettingsPage reads and writes SharedPreferences flags, starts memory release in the app's scope,
 * and clears the cache on an IO dispatcher. ComparePage reloads the stored analysis JSON for the
 * selected item and passes it to AnalysisContent, which parses it. The buttons on ComparePage
 * start analyze runs, and those runs are what change the data shown.
 */
package dev.privalix.phovue

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the auto-index flag once, when first composed, from the "index" preferences (default
 * false). After that it only changes in memory: the memory-release row sets it to false and
 * nothing writes it back to preferences.
 */
@Composable
fun SettingsPage(app: PhovueApp, back: () -> Unit, navigate: (String) -> Unit) {
    var automatic by remember { mutableStateOf(app.getSharedPreferences("index", Context.MODE_PRIVATE).getBoolean("enabled", false)) }
    // Mirrors the app-wide releasingMemory flow, so the memory row is disabled and relabelled for
    // as long as any release is running, even one started elsewhere.
    val releasing by app.releasingMemory.collectAsState()
    // Passed into releaseMemory as its current value and updated through the callback, so the hint
    // switches to the "released" text only when that routine reports it.
    var memoryReleased by remember { mutableStateOf(false) }
    var showStorage by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // Bound to this composition; used for clearing the cache. Memory release is launched in
    // app.scope instead.
    val scope = rememberCoroutineScope()
    LazyColumn {
        item { PageTitle(stringResource(R.string.settings), back) }
        item { Privacy(true) }
        item { SearchModePanel(app, compact = true) }
        item { LanguagePicker() }
        item { SettingsRow(R.string.models_title, Icons.Outlined.ViewInAr) { navigate("models") } }
        item { SettingsRow(R.string.local_index, Icons.Outlined.PhotoLibrary) { navigate("tasks") } }
        item {
            SettingsRow(R.string.permission_settings, Icons.Outlined.Lock) {
                // Opens the system's details page for this package. FLAG_ACTIVITY_NEW_TASK is
                // required when an activity is started from a Context that is not an Activity.
                app.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        // The row only shows the auto-index state: it reads index_state_running while the flag is
        // true, otherwise the incremental hint. Changes are made on the "tasks" page.
        item {
            ListItem(
                headlineContent = { Text(stringResource(R.string.auto_index)) },
                supportingContent = { Text(stringResource(if (automatic) R.string.index_state_running else R.string.incremental_hint)) },
                leadingContent = { Icon(Icons.Outlined.Sync, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                trailingContent = { TextButton(onClick = { navigate("tasks") }) { Text(stringResource(R.string.index_plan_manage)) } },
            )
        }
        item {
            ListItem(
                headlineContent = { Text(stringResource(if (releasing) R.string.memory_releasing else R.string.memory_release)) },
                modifier = Modifier.clickable(enabled = !releasing) { automatic = false; app.scope.launch { releaseMemory(app, memoryReleased) { memoryReleased = it } } },
                supportingContent = { Text(stringResource(if (memoryReleased) R.string.memory_released else R.string.memory_release_hint)) },
                leadingContent = { Icon(Icons.Outlined.Memory, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            )
        }
        item { BackgroundIndexSettings(app) }
        item { SettingsRow(R.string.storage_cache, Icons.Outlined.Storage) { showStorage = true } }
        item { Text(stringResource(R.string.online_map), Modifier.padding(start = 16.dp, top = 16.dp), fontWeight = FontWeight.Bold) }
        item {
            // Kept inside the item's own remember. The switch updates the UI state first and then
            // persists to the "maps" preferences with apply(), which writes asynchronously.
            var mapsEnabled by remember { mutableStateOf(app.getSharedPreferences("maps", Context.MODE_PRIVATE).getBoolean("enabled", false)) }
            ListItem(
                headlineContent = { Text(stringResource(R.string.map_enabled)) },
                leadingContent = { Icon(Icons.Outlined.Map, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                trailingContent = {
                    Switch(
                        checked = mapsEnabled,
                        onCheckedChange = {
                            mapsEnabled = it
                            app.getSharedPreferences("maps", Context.MODE_PRIVATE).edit().putBoolean("enabled", it).apply()
                        },
                    )
                })
        }
        item { Text(stringResource(R.string.research_tools), Modifier.padding(start = 16.dp, top = 16.dp), fontWeight = FontWeight.Bold) }
        item { SettingsRow(R.string.model_compare, Icons.Outlined.Science) { navigate("compare") } }
        item { SettingsRow(R.string.about, Icons.Outlined.Info) { showAbout = true } }
    }
    // The summary adds up releasableBytes for every model spec each time the dialog recomposes.
    // Confirming starts clearCache on IO and closes the dialog at once, without waiting for the
    // clear to finish.
    if (showStorage) AlertDialog(
        onDismissRequest = { showStorage = false },
        confirmButton = { TextButton({ scope.launch(Dispatchers.IO) { clearCache(app) }; showStorage = false }) { Text(stringResource(R.string.clear_cache)) } },
        dismissButton = { TextButton({ showStorage = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.storage_cache)) },
        text = { Text(stringResource(R.string.storage_summary, byteLabel(app.models.specs.sumOf { app.models.releasableBytes(it.id) }))) },
    )
    // The About text is the string resource followed by a blank line and the build's version name.
    if (showAbout) AlertDialog(
        onDismissRequest = { showAbout = false },
        confirmButton = { TextButton({ showAbout = false }) { Text(stringResource(R.string.got_it)) } },
        title = { Text(stringResource(R.string.about)) },
        text = { Text(stringResource(R.string.about_body) + "\n\n" + BuildConfig.VERSION_NAME) },
    )
}
/**
 * The whole row is the click target. The empty trailing slot leaves the row with no trailing
 * widget.
 */
@Composable private fun SettingsRow(label: Int, icon: ImageVector, action: () -> Unit) = ListItem(headlineContent = { Text(stringResource(label)) }, modifier = Modifier.clickable(onClick = action), leadingContent = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }, trailingContent = {})
/**
 * A stateless screen in which every action is handed back to the caller through one of three
 * callbacks. The column scrolls and is padded for the system bars, so the content stays reachable
 * on short screens.
 */
@Composable
fun Onboarding(authorize: () -> Unit, models: () -> Unit, later: () -> Unit) {
    Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Phovue", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            TextButton(later) { Text(stringResource(R.string.later)) }
        }
        Image(painterResource(R.drawable.courtyard), null, Modifier.fillMaxWidth().height(200.dp), contentScale = ContentScale.Crop)
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.onboarding_title), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.onboarding_body), fontSize = 17.sp)
            Privacy(true)
            Text(stringResource(R.string.onboarding_access))
            Button(authorize, Modifier.fillMaxWidth()) { Text(stringResource(R.string.grant_media)) }
            OutlinedButton(models, Modifier.fillMaxWidth()) { Text(stringResource(R.string.learn_models)) }
        }
    }
}
/**
 * Expects a JSON array of objects, each with a "profile" string and a "raw" string that itself
 * holds a JSON object with caption, ocr_text and tags. Example:
 * [{"profile":"2B","raw":"{\"caption\":\"a yard\",\"tags\":[\"tree\",\"wall\"]}"}] renders a
 * "Qwen3-VL 2B" header, the caption, the no-text placeholder for OCR, and "tree · wall".
 */
@Composable
fun AnalysisContent(rawRows: String) {
    // Re-parsed only when the string changes. Malformed input becomes an empty array, so it shows
    // the "not analyzed" message instead of failing.
    val rows = remember(rawRows) { runCatching { JSONArray(rawRows) }.getOrDefault(JSONArray()) }
    if (rows.length() == 0) {
        Text(stringResource(R.string.not_analyzed))
        return
    }
    repeat(rows.length()) { index ->
        val row = rows.getJSONObject(index)
        // A row whose "raw" is not a valid JSON object is skipped on its own; the rows after it
        // still render.
        val analysis = runCatching { JSONObject(row.getString("raw")) }.getOrNull() ?: return@repeat
        Text("Qwen3-VL ${row.getString("profile")}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.analysis_caption), fontWeight = FontWeight.SemiBold)
        Text(analysis.optString("caption"))
        Text(stringResource(R.string.analysis_ocr), fontWeight = FontWeight.SemiBold)
        // A missing or blank OCR field shows the "no text" string rather than an empty line.
        Text(analysis.optString("ocr_text").ifBlank { stringResource(R.string.no_text) })
        Text(stringResource(R.string.analysis_tags), fontWeight = FontWeight.SemiBold)
        // Tags are joined with " · ". A missing tags array shows an empty line.
        Text(analysis.optJSONArray("tags")?.let { tags -> List(tags.length()) { tags.getString(it) }.joinToString(" · ") }.orEmpty(), color = MaterialTheme.colorScheme.outline)
    }
}
@Composable
fun ComparePage(app: PhovueApp, back: () -> Unit, models: () -> Unit) {
    val media by app.media.collectAsState()
    var selected by remember { mutableStateOf<Media?>(null) }
    var rows by remember { mutableStateOf("[]") }
    val scope = rememberCoroutineScope()
    // Reload the stored analysis rows whenever another media item is selected or an analysis is saved.
    val revision by app.metadataRevision.collectAsState()
    // rows starts as "[]", so AnalysisContent shows "not analyzed" until the first IO load
    // finishes. Keying on selected?.id restarts the load only when the item identity changes, not
    // whenever a new Media object arrives.
    LaunchedEffect(selected?.id, revision) { rows = withContext(Dispatchers.IO) { loadRows(selected, app) } }
    LazyColumn {
        item {
            PageTitle(stringResource(R.string.model_compare), back)
            Privacy(false)
        }
        item { Text(stringResource(R.string.comparison_hint), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outline) }
        item { TextButton(models) { Text(stringResource(R.string.settings_models)) } }
        // The page has two modes: with nothing selected it lists media to pick from; with a
        // selection it shows that item's analyses and the model buttons.
        if (selected == null) {
            item { Text(stringResource(R.string.choose_media), Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Bold) }
            // Only the first 100 media items are offered. Keying by id keeps each row's state
            // attached to its item when the list changes.
            items(media.take(100), key = { it.id }) { comparePageItem(it) { selected = it } }
        } else {
            // This branch runs only when selected was non-null in the check above. The !! is there
            // because a delegated var cannot be smart-cast.
            item { Thumbnail(selected!!, Modifier.fillMaxWidth().height(200.dp)) }
            item { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { AnalysisContent(rows) } }
            item {
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One button per model id. Each is enabled only while app.models.verified
                    // reports that model as ready. The analysis runs in this page's scope, and new
                    // results appear through the revision-driven reload.
                    listOf("2B", "4B").forEach { id -> OutlinedButton({ scope.launch { analyze(app, id, selected) } }, enabled = app.models.verified(id)) { Text(stringResource(R.string.analyze_with_model, id)) } }
                }
            }
            // Clearing the selection returns to the media list. The effect then reloads rows for a
            // null selection.
            item { TextButton({ selected = null }) { Text(stringResource(R.string.choose_media)) } }
        }
    }
}
