/*
 * Renders one album's card: the newest item's thumbnail with a checkbox overlaid at its top-end
 * corner, then the name and the photo and video counts. The chosen flag and the shared pending set
 * come from the caller and pass unchanged to the checkbox, which alone changes the set.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Album card content: the newest item's thumbnail with a selection checkbox, then the album name
 * and its photo and video counts.
 */
internal class ScopeAlbumCard(
  private val entry: Map.Entry<String, List<Media>>,
  private val chosen: Boolean,
  private val name: String,
  private val pending: MutableState<Set<String>>,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    Box {
      // The album list must be non-empty, because maxBy throws on an empty list.
      val newest = entry.value.maxBy { it.date }
      Thumbnail(
        media = newest,
        modifier = Modifier
          .fillMaxWidth()
          .aspectRatio(1.15f),
      )
      // Declared after the thumbnail, so it draws on top of it inside the Box; the slightly
      // translucent surface keeps the checkbox readable over the image.
      Surface(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        content = ScopeCheckbox(chosen = chosen, name = name, pending = pending),
      )
    }
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(
        text = name,
        style = MaterialTheme.typography.titleSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // Photos are items whose video flag is false, and videos are the rest; for example, three
      // items with one video pass 2 then 1 to the format string.
      Text(
        text = stringResource(
          R.string.scope_album_items,
          entry.value.count { !it.video },
          entry.value.count { it.video },
        ), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }
  }
}
