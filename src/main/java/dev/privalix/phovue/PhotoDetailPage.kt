/*
 * Renders the detail screen for one search hit: a top bar with the capture date and album or
 * screenshot label, a black viewer for the photo or video, collapsible info and AI-insight cards,
 * and a bottom bar for sharing and deleting. Detail starts two separate loads keyed by the item.
 * loadDetails reads analysis rows and original metadata from app.store and publishes them on the
 * main thread, while loadBitmap decodes a downscaled bitmap and then clears a loading flag. Both
 * write into MutableState objects remembered in Detail, so each result triggers recomposition.
 * PhotoDetailPolicy decides which parts appear, and PhotoFacts turns the metadata JSON into
 * labelled rows and an optional map entry.
 */
package dev.privalix.phovue

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.content.ClipData
import android.content.Intent
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Both store reads run on the caller's dispatcher; Detail calls this inside Dispatchers.IO. The
 * analysis text passes through PhotoDetailPolicy.insightRows, so it is an empty string when no
 * stored row carries a caption, OCR text, scene type or tags.
 */
suspend fun loadDetails(
    app: PhovueApp, item: Media,
    detailsText: MutableState<String>,
    metadata: MutableState<JSONObject?>
) {
    val details = PhotoDetailPolicy.insightRows(app.store.details(item.id))
    val metadataRow = app.store.originalMetadata(item.id)
    // Both states are assigned in one main-thread block, so the text and metadata for an item are
    // updated together.
    withContext(Dispatchers.Main) { detailsText.value = details; metadata.value = metadataRow }
}

/**
 * Decodes the content URI with the longer side capped at 1600 px and the aspect ratio kept; any
 * thrown failure yields null through runCatching. Example: a 4000×3000 photo gets scale 0.4 and
 * decodes at 1600×1200, while a 1200×800 image keeps scale 1.0 and is not enlarged.
 */
fun decodeBitmap(app: PhovueApp, item: Media): Bitmap? = runCatching {
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(app.contentResolver, Uri.parse(item.uri))) { d, info, _ ->
        val scale = minOf(1.0, 1600.0 / maxOf(info.size.width, info.size.height))
        // coerceAtLeast(1) stops a very thin image from truncating a side to zero, e.g. 10000×4
        // scales by 0.16 to 1600×0.64, whose height would otherwise become 0.
        d.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
    }
}.getOrNull()

/**
 * Decoding runs on IO and the result is written to bitmapRef. The finally block clears loadingRef
 * even when the coroutine is cancelled, so the viewer moves out of its spinner state.
 */
suspend fun loadBitmap(app: PhovueApp, item: Media, bitmapRef: MutableState<Bitmap?>, loadingRef: MutableState<Boolean>) {
    try {
        bitmapRef.value = withContext(Dispatchers.IO) { decodeBitmap(app, item) }
    } finally {
        loadingRef.value = false
    }
}

@Composable
fun Detail(
    hit: Hit,
    app: PhovueApp,
    back: () -> Unit,
    reindex: () -> Unit,
    delete: (() -> Unit)? = null,
    extra: @Composable () -> Unit = {},
) {
    // State below is remembered per media id, so opening a different item resets the analysis
    // text, the metadata and both expanded flags. The expanded flags also survive configuration
    // changes through rememberSaveable.
    val m = hit.media
    // Read as Compose state; a new revision value is a key of the LaunchedEffect below.
    val metadataRevision by app.metadataRevision.collectAsState()
    val analysis = remember(m.id) { mutableStateOf("") }
    val metadata = remember(m.id) { mutableStateOf<JSONObject?>(null) }
    val infoExpanded = rememberSaveable(m.id) { mutableStateOf(false) }
    val aiExpanded = rememberSaveable(m.id) { mutableStateOf(false) }

    // Reload analysis text and metadata whenever the stored metadata changes.
    LaunchedEffect(m.id, metadataRevision) {
        // Wrapped in Dispatchers.IO so the store reads stay off the main thread; a change of
        // either key cancels the previous run and starts a new one.
        withContext(Dispatchers.IO) { loadDetails(app, m, analysis, metadata) }
    }

    // m.date is epoch milliseconds, formatted once per value in the device's current time zone;
    // e.g. 0 renders as "1970-01-01 · 00:00" on a device set to UTC.
    val dateText = remember(m.date) {
        Instant.ofEpochMilli(m.date)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd · HH:mm"))
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = back) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.action_back))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(dateText, style = MaterialTheme.typography.titleMedium)
                    // Screenshots show a localized label instead of the album name; the album name
                    // is cut to one line with an ellipsis.
                    Text(
                        if (PhotoDetailPolicy.isScreenshot(m)) stringResource(R.string.detail_screenshot) else m.album,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        bottomBar = {
            Surface(tonalElevation = 2.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shares the item through the system chooser. The URI goes both into
                    // EXTRA_STREAM and ClipData and FLAG_GRANT_READ_URI_PERMISSION is added, so
                    // the receiving app gets read access to the content URI.
                    // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
                    // application, not on an activity.
                    TextButton(
                        onClick = {
                            val uri = Uri.parse(m.uri)
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                // Falls back to a generic video or image type when the stored MIME
                                // type is null.
                                type = m.mime ?: if (m.video) "video/*" else "image/*"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                clipData = ClipData.newUri(app.contentResolver, "Phovue", uri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            runCatching {
                                app.startActivity(
                                    Intent.createChooser(intent, app.getString(R.string.detail_send))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }.onFailure {
                                // If the chooser cannot be started, the exception is caught and a
                                // short toast is shown instead.
                                Toast.makeText(app, R.string.detail_send_failed, Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(
                            Icons.Outlined.Share,
                            stringResource(R.string.detail_send),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // Delete is optional: without a callback the button still shows but is
                    // disabled.
                    TextButton(
                        onClick = { delete?.invoke() },
                        modifier = Modifier.weight(1f),
                        enabled = delete != null,
                    ) {
                        Icon(
                            Icons.Outlined.Delete,
                            stringResource(R.string.detail_delete),
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The viewer takes 56% of the screen height, clamped to 260–500 dp; e.g. an 800 dp
            // screen gives 448 dp, a 400 dp screen gives 224 raised to 260, and a 1000 dp screen
            // gives 560 cut to 500.
            val screenHeight = LocalConfiguration.current.screenHeightDp
            val viewerHeight = (screenHeight * 0.56f).coerceIn(260f, 500f).dp
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(viewerHeight)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                if (m.video) {
                    // Videos play in a platform VideoView wrapped in AndroidView. The view is
                    // built once in factory, and onRelease stops playback when Compose discards
                    // it.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            VideoView(context).apply {
                                setVideoURI(Uri.parse(m.uri))
                                // The controller is anchored to the VideoView itself so its
                                // playback controls appear over the player.
                                val controller = MediaController(context)
                                controller.setAnchorView(this)
                                setMediaController(controller)
                                // Start playback at the matched position.
                                setOnPreparedListener { seekTo(hit.start.toInt()) }
                            }
                        },
                        onRelease = { view ->
                            view.stopPlayback()
                        },
                    )
                } else {
                    // Bitmap and loading states are keyed by URI, so a new image starts with no
                    // bitmap and the spinner showing until loadBitmap finishes.
                    val bitmap = remember(m.uri) { mutableStateOf<Bitmap?>(null) }
                    val loading = remember(m.uri) { mutableStateOf(true) }
                    LaunchedEffect(m.uri) {
                        loadBitmap(app, m, bitmap, loading)
                    }
                    // The image is drawn only once a bitmap exists; ContentScale.Fit letterboxes
                    // it inside the black box.
                    bitmap.value?.let { image ->
                        Image(
                            image.asImageBitmap(),
                            stringResource(R.string.photo_detail),
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // Three outcomes: still loading shows the spinner, loaded with a bitmap shows
                    // only the image, and loaded without one shows the white unavailable text.
                    if (loading.value) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    } else if (bitmap.value == null) {
                        Text(
                            stringResource(R.string.detail_unavailable),
                            color = Color.White,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The info card is hidden only for screenshots that carry neither camera nor
                // location metadata. While metadata is still null, a screenshot's card stays
                // hidden until the load returns.
                if (PhotoDetailPolicy.showInfo(m, metadata.value)) {
                    DetailDisclosure(
                        title = stringResource(R.string.original_info),
                        hint = stringResource(R.string.detail_info_hint),
                        open = infoExpanded.value,
                        toggle = { infoExpanded.value = !infoExpanded.value },
                        icon = Icons.Outlined.Info,
                    ) {
                        PhotoFacts(app, m, metadata.value)
                    }
                }
                // The AI card always appears; its hint and body switch on whether insightRows kept
                // any rows, a blank string meaning none.
                DetailDisclosure(
                    title = stringResource(R.string.ai_insights),
                    hint = stringResource(
                        if (analysis.value.isBlank()) R.string.detail_ai_empty_hint else R.string.detail_ai_ready_hint,
                    ),
                    open = aiExpanded.value,
                    toggle = { aiExpanded.value = !aiExpanded.value },
                    icon = Icons.Outlined.AutoAwesome,
                ) {
                    if (analysis.value.isBlank()) {
                        Text(
                            stringResource(R.string.detail_ai_empty),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // Receives the JSON array text produced by PhotoDetailPolicy.insightRows.
                        AnalysisContent(analysis.value)
                    }
                }
                // Lets the caller add its own content below the cards, inside the same padded
                // scrolling column.
                extra()
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * A card whose whole surface toggles it open or closed. The caller owns the open state and flips
 * it through toggle; animateContentSize animates the height change as the body appears or
 * disappears.
 */
@Composable
private fun DetailDisclosure(
    title: String,
    hint: String,
    open: Boolean,
    toggle: () -> Unit,
    icon: ImageVector,
    content: @Composable () -> Unit,
) {
    Card(
        onClick = toggle,
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading icon is decorative with no description, while the trailing chevron
            // carries the expand or collapse description for accessibility.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = stringResource(if (open) R.string.detail_collapse else R.string.detail_expand),
            )
        }
        // The body is composed only while open, so a collapsed card builds none of its content.
        if (open) {
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                content()
            }
        }
    }
}

/**
 * Shows one label and value row for each listed metadata key that holds a real value, in the fixed
 * order of the list, then the pixel size when both sides are positive, then a place label and map
 * entry when PhotoDetailPolicy.hasLocation finds location data.
 */
@Composable
private fun PhotoFacts(app: PhovueApp, m: Media, row: JSONObject?) {
    val fields = listOf(
        "captured_local" to R.string.capture_time,
        "device_make" to R.string.camera_make,
        "device_model" to R.string.camera_model,
        "lens_model" to R.string.lens,
        "focal_length_mm" to R.string.focal_length,
        "aperture_f_number" to R.string.aperture,
        "exposure_seconds" to R.string.exposure,
        "file_format" to R.string.file_format,
    )
    fields.forEach { (key, labelRes) ->
        val value = row?.optString(key)?.takeIf { it.isNotBlank() && it != "null" } ?: return@forEach
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                stringResource(labelRes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = value,
                modifier = Modifier.weight(1.4f),
            )
        }
    }
    // The size comes from the Media record, not from the metadata row, e.g. "4032 × 3024".
    if (m.width > 0 && m.height > 0) {
        Text(
            "${m.width} × ${m.height}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (PhotoDetailPolicy.hasLocation(row)) {
        val place = row?.optString("user_place_label")?.takeIf { it.isNotBlank() && it != "null" }
        place?.let { Text(it) }
        if (row != null && !row.isNull("latitude") && !row.isNull("longitude")) {
            OnlineMapEntry(
                app,
                row.getString("latitude").toDouble(),
                row.getString("longitude").toDouble(),
                row.optString("coordinate_system"),
            )
        }
    }
}
