package dev.privalix.phovue

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId

@Composable
fun PageTitle(title: String, back: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.action_back)) }
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** The on-device promise: one line, or with detailed its title and full text. */
@Composable
fun Privacy(detailed: Boolean = false) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Outlined.Lock, null, tint = MaterialTheme.colorScheme.primary)
        if (detailed) Column {
            Text(stringResource(R.string.privacy_title), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.privacy_details), color = Muted, fontSize = 13.sp)
        } else Text(stringResource(R.string.offline_compact), color = Muted, fontSize = 13.sp)
    }
}

@Composable
fun Thumbnail(media: Media, modifier: Modifier = Modifier) {
    val app = LocalContext.current.applicationContext as PhovueApp
    val bitmap by produceState(app.thumbnails.cached(media), media.id, media.modified) { value = app.thumbnails.load(media) }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.BottomEnd) {
        bitmap?.let { Image(it.asImageBitmap(), media.name, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
        if (media.video) Text(durationLabel(media.duration), Modifier.background(Color(0x99000000)).padding(horizontal = 4.dp), color = Color.White, fontSize = 11.sp)
    }
}

@Composable
fun MediaGrid(hits: List<Hit>, columns: Int, open: (Hit) -> Unit) {
    LazyVerticalGrid(GridCells.Fixed(columns), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        items(hits, { it.media.id }) { hit -> Thumbnail(hit.media, Modifier.aspectRatio(1f).clickable { open(hit) }) }
    }
}

/** While picking or removing, a tap toggles the item in the selection; otherwise it opens the item. */
@Composable
fun MediaGridItem(item: Media, albumPicker: Boolean, removing: Boolean, selected: Set<Long>, onSelection: (Set<Long>) -> Unit, onOpen: (Media) -> Unit) {
    val choosing = albumPicker || removing
    val toggle = { onSelection(if (item.id in selected) selected - item.id else selected + item.id) }
    Box(Modifier.aspectRatio(1f).clickable { if (choosing) toggle() else onOpen(item) }) {
        Thumbnail(item, Modifier.matchParentSize())
        if (choosing) Checkbox(item.id in selected, { toggle() }, Modifier.align(Alignment.TopEnd))
    }
}

@Composable
fun SmartAlbumCard(album: SmartAlbum, onClick: () -> Unit) {
    Card(onClick = onClick) {
        Thumbnail(album.media.first(), Modifier.fillMaxWidth().aspectRatio(1.15f))
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(album.label), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.item_count, album.media.size), color = Muted, fontSize = 12.sp)
        }
    }
}

@Composable
fun AccountCircle(description: String?) = Icon(Icons.Outlined.AccountCircle, description, tint = MaterialTheme.colorScheme.primary)

@Composable
fun comparePageItem(media: Media, onClick: () -> Unit) = ListItem(
    modifier = Modifier.clickable(onClick = onClick),
    headlineContent = { Text(media.name) },
    supportingContent = { Text(Instant.ofEpochMilli(media.date).atZone(ZoneId.systemDefault()).toLocalDate().toString()) },
    leadingContent = { Thumbnail(media, Modifier.size(56.dp)) },
)
