/*
 * Shows a two-column grid of smart album cards for a profile and, once a card is tapped, that
 * album's media in a grid with a back button. Albums load on the IO dispatcher whenever profile or
 * version changes. The hint text is always drawn, and an empty list ends with a message instead.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SmartAlbumGrid(
  app: PhovueApp,
  profile: String,
  version: String,
  open: (Media) -> Unit
) {
  var groups by remember { mutableStateOf<List<SmartAlbum>>(emptyList()) }
  var selected by remember { mutableStateOf<SmartAlbum?>(null) }
  // Changing version reloads even for the same profile, and a running load is cancelled when
  // either key changes.
  LaunchedEffect(profile, version) {
    groups = withContext(Dispatchers.IO) { loadAlbums(app, profile) }
  }
  Text(
    stringResource(R.string.smart_hint),
    color = MaterialTheme.colorScheme.outline,
    modifier = Modifier.padding(16.dp)
  )
  // This also holds before the first load finishes, as groups starts empty.
  if (groups.isEmpty()) {
    Text(stringResource(R.string.smart_empty), modifier = Modifier.padding(24.dp))
    return
  }
  if (selected != null) {
    TextButton(onClick = { selected = null }) { Text(stringResource(R.string.smart_back)) }
    val album = selected!!
    // Each item is wrapped as a Hit for the shared grid, and taps unwrap it back to its Media.
    val hits = album.media.map { Hit(it) }
    MediaGrid(hits, 2, { open(it.media) })
    return
  }
  LazyVerticalGrid(
    columns = GridCells.Fixed(2),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // Labels are the keys, so they must be unique in the list.
    items(groups, key = { it.label }) { album ->
      SmartAlbumCard(album) { selected = album }
    }
  }
}
