/*
 * Compose screens for user-made albums: a panel that lists them and creates new ones, a page for
 * one album's members, and a dialog that edits a media item's smart-album categories. Each screen
 * keeps its UI state in remembered Compose state. Loading and writing go to suspend helpers
 * launched from a remembered coroutine scope. Album data is loaded on the IO dispatcher and
 * reloaded whenever app.metadataRevision emits a new value. Several helpers receive the
 * MutableState holders themselves rather than their current values, so they read and set the live
 * state.
 */
package dev.privalix.phovue

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the manual albums and opens a creation dialog. Tapping an album passes its id to open.
 */
@Composable
fun ManualAlbumsPanel(app: PhovueApp, open: (String) -> Unit) {
    val revision by app.metadataRevision.collectAsState()
    var albums by remember { mutableStateOf(emptyList<LocalAlbum>()) }
    var creating by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on revision, so the load runs once on entry and again whenever the revision changes;
    // the disk work runs on Dispatchers.IO, off the main thread.
    LaunchedEffect(revision) { albums = withContext(Dispatchers.IO) { loadAlbums(app) } }

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.manual_albums), Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // Opening the dialog clears the previous name and error, so an earlier failed attempt
            // does not reappear.
            TextButton(onClick = { name = ""; creating = true; failed = false }, content = { Text(stringResource(R.string.new_album)) })
        }
        // Albums are rendered in a plain forEach inside the Column rather than a lazy list, so
        // every row is composed at once.
        albums.forEach { album ->
            ListItem(
                modifier = Modifier.clickable { open(album.id) },
                headlineContent = { Text(album.name) },
                supportingContent = { Text(stringResource(R.string.item_count, album.count)) },
                leadingContent = { AccountCircle(null) },
                trailingContent = { Text("›") },
            )
        }
        // The column ends with the heading for system albums.
        Text(stringResource(R.string.system_albums), Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)
    }
    // Create stays disabled for blank or whitespace-only names. createAlbum gets setter lambdas
    // for creating and failed, so it can close the dialog or show the error line.
    if (creating) AlertDialog(
        onDismissRequest = { creating = false },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = { scope.launch { createAlbum(app, name, open, { creating = it }, { failed = it }) } },
                content = { Text(stringResource(R.string.create)) },
            )
        },
        dismissButton = { TextButton({ creating = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.new_album)) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.album_name)) })
                if (failed) Text(stringResource(R.string.album_error), color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/**
 * Shows one manual album. It has a normal mode and two selection modes: picker adds media from the
 * whole library, removing drops members. A full-screen detail view replaces the page while an item
 * is open.
 */
@Composable
fun ManualAlbumPage(app: PhovueApp, id: String, back: () -> Unit) {
    val media by app.media.collectAsState()
    val revision by app.metadataRevision.collectAsState()
    var album by remember { mutableStateOf<LocalAlbum?>(null) }
    var members by remember { mutableStateOf(emptyList<Media>()) }
    // The MutableState holders are kept next to the delegated vars so they can be passed to
    // helpers, which then see and change the same state.
    val pickerState = remember { mutableStateOf(false) }
    var picker by pickerState
    val removingState = remember { mutableStateOf(false) }
    var removing by removingState
    val selectedState = remember { mutableStateOf(emptySet<Long>()) }
    var selected by selectedState
    var viewing by remember { mutableStateOf<Media?>(null) }
    val renameState = remember { mutableStateOf(false) }
    var rename by renameState
    var deletion by remember { mutableStateOf(false) }
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    val scope = rememberCoroutineScope()
    // Reloads the album and its members when the id, the metadata revision or the library media
    // list changes. Both values come from one IO call, so they are set together.
    LaunchedEffect(id, revision, media) { val loaded = withContext(Dispatchers.IO) { loadAlbumAndMembers(app, id) }; album = loaded.first; members = loaded.second }
    // While an item is open, only the detail view is composed, and the early return skips the page
    // and its dialogs. Its BackHandler closes the detail view instead of leaving the page.
    viewing?.let { shown ->
        BackHandler { viewing = null }
        Detail(Hit(shown), app, { viewing = null }, { app.scheduleIndex(setOf(viewing!!.id)) })
        return
    }
    // In either selection mode, back only leaves the mode and clears the selection. It calls back
    // only from the normal mode.
    BackHandler { if (picker || removing) { picker = false; removing = false; selected = emptySet() } else back() }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        PageTitle(album?.name ?: stringResource(R.string.albums), back)
        Privacy()
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (!picker && !removing) {
                TextButton(onClick = { picker = true; selected = emptySet() }, content = { Text(stringResource(R.string.add_media)) })
                TextButton(onClick = { name = album?.name ?: ""; rename = true; failed = false }, content = { Text(stringResource(R.string.rename)) })
                IconButton(onClick = { deletion = true }, content = { Text("⌫") })
            } else {
                // The same confirm button serves both modes; its label follows picker, and it is
                // disabled until at least one item is selected. After the helper returns, removing
                // and selected are reset here. picker is not reset here, and its state is handed
                // to the helper.
                Button(onClick = { scope.launch { finishManualAlbumRemoval(app, id, pickerState, selectedState, removingState); removing = false; selected = emptySet() } }, enabled = selected.isNotEmpty()) {
                    Text(stringResource(if (picker) R.string.add_media else R.string.remove_members))
                }
                TextButton({ picker = false; removing = false; selected = emptySet() }, content = { Text(stringResource(R.string.cancel)) })
            }
        }
        // Remove members is offered only in the normal mode and only when the album has members.
        if (!picker && !removing && members.isNotEmpty()) TextButton({ removing = true; selected = emptySet() }, content = { Text(stringResource(R.string.remove_members)) })
        // The picker offers the whole library; otherwise only the album's members are shown.
        LazyVerticalGrid(GridCells.Fixed(3), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Items are keyed by media id, so each id must be unique within the list. For example,
            // in picker mode with 30 library items, the grid shows 10 rows of 3.
            items(if (picker) media else members, { it.id }) { item -> MediaGridItem(item, albumPicker = picker, removing = removing, selected = selected, onSelection = { selected = it }, onOpen = { viewing = it }) }
        }
    }
    // Rename pre-fills the current name (set by the Rename button). renameManualAlbum gets the
    // name, dialog and error holders, so it can read the text and close the dialog or flag
    // failure.
    if (rename) AlertDialog({ rename = false }, confirmButton = { TextButton(enabled = name.isNotBlank(), onClick = { scope.launch { renameManualAlbum(app, id, nameState, renameState, failedState) } }, content = { Text(stringResource(R.string.rename)) }) }, dismissButton = { TextButton({ rename = false }, content = { Text(stringResource(R.string.cancel)) }) }, title = { Text(stringResource(R.string.rename_album)) }, text = { Column { OutlinedTextField(name, { name = it }, singleLine = true); if (failed) Text(stringResource(R.string.album_error)) } })
    // deleteManualAlbum receives back, so it can leave the page once the album is gone.
    if (deletion) AlertDialog({ deletion = false }, confirmButton = { TextButton(onClick = { scope.launch { deleteManualAlbum(app, back, id) } }, content = { Text(stringResource(R.string.delete)) }) }, dismissButton = { TextButton({ deletion = false }, content = { Text(stringResource(R.string.cancel)) }) }, title = { Text(stringResource(R.string.confirm_delete_album_title)) }, text = { Text(stringResource(R.string.confirm_delete_album_message)) })
}

/**
 * Lets the user correct which scene categories a media item belongs to. The current selection is
 * loaded when the button is tapped, and the whole set is saved on Save.
 */
@Composable
fun CorrectSmartAlbums(app: PhovueApp, media: Media) {
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val selectedState = remember { mutableStateOf(emptySet<String>()) }
    var selected by selectedState
    val scope = rememberCoroutineScope()
    // labels.getValue throws if a name is missing, so every entry in SceneCategory.names must have
    // a key here.
    val labels = mapOf("travel" to R.string.travel, "pets" to R.string.pets, "food" to R.string.food, "receipts" to R.string.receipts, "documents" to R.string.documents, "work" to R.string.work, "other" to R.string.other_category)
    // The dialog's open flag is handed to the loader along with the selection, rather than being
    // set here.
    TextButton(onClick = { scope.launch { loadCorrectSmartSelection(app, media, selectedState, openState) } }, content = { Text(stringResource(R.string.correct_albums)) })
    // Each checkbox adds or removes its category from the set, so toggling one on and off again
    // leaves the set unchanged. Cancel closes the dialog without calling the save helper.
    if (open) AlertDialog({ open = false }, confirmButton = { TextButton(onClick = { scope.launch { saveCorrectSmartSelection(app, media, selectedState, openState) } }, content = { Text(stringResource(R.string.save)) }) }, dismissButton = { TextButton({ open = false }, content = { Text(stringResource(R.string.cancel)) }) }, title = { Text(stringResource(R.string.smart_album)) }, text = { Column { SceneCategory.names.forEach { c -> Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(c in selected, onCheckedChange = { selected = if (it) selected + c else selected - c }); Text(stringResource(labels.getValue(c))) } } } })
}
