/*
 * Renders the album at index as one clickable Material list item, filling the headline,
 * supporting, leading and trailing slots from that album; index must be within items.
 */
package dev.privalix.phovue

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.AlbumItem(
    index: Int,
    items: MutableList<CachedAlbum>,
    albumState: MutableState<CachedAlbum?>,
) {
    val album = items.get(index)
    // Keyed on both albumState and album, so recomposition reuses the handler until either
    // changes.
    val onClick = remember(albumState, album) { AlbumClick(album, albumState) }
    val modifier = Modifier.clickable(onClick = onClick)
    ListItem(
        modifier = modifier,
        headlineContent = { AlbumHeadline(album) },
        supportingContent = { AlbumSupporting(album) },
        leadingContent = { AlbumLeading(album) },
        trailingContent = { AlbumTrailing() },
    )
}
