package dev.privalix.phovue

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** System album row click that opens the row's album. */
internal class AlbumClick(
    private val album: CachedAlbum,
    private val albumState: MutableState<CachedAlbum?>,
) : () -> Unit {
    override fun invoke() {
        albumState.value = album
    }
}

@Composable
internal fun AlbumHeadline(album: CachedAlbum) = Text(album.name)

@Composable
internal fun AlbumSupporting(album: CachedAlbum) = Text(stringResource(R.string.item_count, album.count))

@Composable
internal fun AlbumLeading(album: CachedAlbum) = Thumbnail(album.cover, Modifier.size(56.dp))

@Composable
internal fun AlbumTrailing() = Text("›")
