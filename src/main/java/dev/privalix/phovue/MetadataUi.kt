/*
 * Shows a media item's stored metadata and builds the filter used to search by metadata.
 * OriginalInfo loads one JSON row and a legacy flag off the main thread. It reloads them when the
 * item or the app's metadata revision changes. Each field is then formatted, or replaced by a
 * reason read from a per-field status map. MetadataFilterDialog keeps every criterion as text,
 * converts units back when OK is pressed and passes a new MetadataFilter to its caller.
 * PlaceLabelEditor sits above the metadata and passes the typed label to refreshPlaceLabel.
 */
package dev.privalix.phovue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Draws the place-label button, then the metadata block; until the row has loaded, only a pending
 * message follows the title.
 */
@Composable
fun OriginalInfo(app: PhovueApp, media: Media) {
    // Changes to the app-wide revision restart the loading effect below, so an edit elsewhere
    // (such as a new place label) shows up here.
    val revision by app.metadataRevision.collectAsState()
    // Keyed on the media id, so moving to another item resets the row to null, and the pending
    // text shows instead of the old item's data.
    var row by remember(media.id) { mutableStateOf<JSONObject?>(null) }
    var legacy by remember(media.id) { mutableStateOf(false) }
    // The flag is loaded before the row, so the unverified note can appear while the row is still
    // pending.
    LaunchedEffect(media.id, revision) {
        // The item counts as legacy while any of its analysis rows is still baseline_unverified.
        legacy = withContext(Dispatchers.IO) { hasBaselineAnalysis(app, media) }
        row = withContext(Dispatchers.IO) { loadOriginalMetadata(app, media) }
    }
    val data = row
    // A JSON null read through optString can come back as the text "null", so that text is treated
    // as no label.
    val label = data?.optString("user_place_label").orEmpty().takeIf { it != "null" }.orEmpty()
    // Placed before the null check, so the editor is offered even while metadata is pending, with
    // an empty starting label.
    PlaceLabelEditor(app, media, label)
    Text(stringResource(R.string.original_info), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    if (legacy) {
        Text(stringResource(R.string.source_unverified), color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
    }
    if (data == null) {
        Text(stringResource(R.string.metadata_pending))
        return
    }
    // field_status holds a JSON object encoded as a string; if it is missing or cannot be parsed,
    // the map is empty and every absent field reads as unavailable.
    val statuses = runCatching { JSONObject(data.getString("field_status")) }.getOrDefault(JSONObject())
    // Returns a display string for one column, with a unit added for known numeric fields; values
    // are read as strings and parsed where arithmetic is needed.
    @Composable
    fun value(name: String): String = when {
        // Example: a file_size_bytes of 2500000 gives "2,500,000 B (2.50 MB)". Locale.ROOT keeps
        // the comma grouping and decimal point the same on every device.
        !data.isNull(name) && data.has(name) -> when (name) {
            "file_size_bytes" -> "%,d B (%.2f MB)".format(Locale.ROOT, data.getString(name).toLong(), data.getString(name).toDouble() / 1_000_000)

            "duration_ms" -> durationLabel(data.getString(name).toLong())
            "frame_rate" -> "${data.getString(name)} fps"
            "bit_rate" -> "${data.getString(name)} bit/s"
            "exposure_seconds" -> "${data.getString(name)} s"
            "rotation_degrees" -> "${data.getString(name)}°"
            "aperture_f_number" -> "f/${data.getString(name)}"
            "focal_length_mm" -> "${data.getString(name)} mm"
            else -> data.getString(name)
        }
        else -> stringResource(
            when (statuses.optString(name)) {
                "permission_required" -> R.string.metadata_permission
                "missing" -> R.string.metadata_missing
                else -> R.string.metadata_unavailable
            }
        )
    }
    // "iso" carries a placeholder resource; its caption is the literal "ISO".
    listOf(
        "captured_local" to R.string.capture_time,
        "captured_offset" to R.string.capture_timezone, "device_make" to R.string.camera_make,
        "device_model" to R.string.camera_model, "lens_model" to R.string.lens,
        "focal_length_mm" to R.string.focal_length, "aperture_f_number" to R.string.aperture,
        "exposure_seconds" to R.string.exposure, "iso" to android.R.string.unknownName,
        "file_format" to R.string.file_format, "file_size_bytes" to R.string.file_size
    ).forEach { (name, res) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(if (name == "iso") "ISO" else stringResource(res), Modifier.weight(1f), color = MaterialTheme.colorScheme.outline)
            Text(value(name), Modifier.weight(1.3f))
        }
    }
    // Uses value() for each part, so a missing width shows its status text inside this line, not
    // an empty gap.
    Text("${stringResource(R.string.pixels)}: ${value("pixel_width")} × ${value("pixel_height")} · ${value("megapixels")} MP", fontSize = 13.sp)
    // capture_fallback equal to "1" adds a note under the capture time; any other value or no
    // value adds nothing.
    if (data.optString("capture_fallback") == "1") {
        Text(stringResource(R.string.capture_fallback), color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
    }
    // Adds this note on top of the status text already shown in the timezone row.
    if (data.isNull("captured_offset")) {
        Text(stringResource(R.string.timezone_unknown), color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
    }
    // Video-only fields use the same two-column row layout and the same value() formatting as the
    // photo fields above.
    if (media.video) {
        listOf(
            "duration_ms" to R.string.duration, "frame_rate" to R.string.frame_rate,
            "container" to R.string.container_format, "video_codec" to R.string.video_codec,
            "audio_codec" to R.string.audio_codec, "rotation_degrees" to R.string.rotation,
            "bit_rate" to R.string.bit_rate
        ).forEach { (name, res) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(stringResource(res), Modifier.weight(1f), color = MaterialTheme.colorScheme.outline); Text(value(name), Modifier.weight(1.3f))
            }
        }
    }
    // Both coordinates must be present before either is parsed, so the map entry is given two
    // numbers; coordinate_system comes through optString and may be empty.
    if (!data.isNull("latitude") && !data.isNull("longitude")) {
        val position = "${value("latitude")}, ${value("longitude")} · ${value("coordinate_system")}"
        Text(position)
        OnlineMapEntry(app, data.getString("latitude").toDouble(), data.getString("longitude").toDouble(), data.optString("coordinate_system"))
    } else {
        // Without a position, the reason comes from gps_status, using the same mapping as the
        // per-field statuses.
        Text("${stringResource(R.string.capture_location)}: ${stringResource(when(data.optString("gps_status")) { "permission_required" -> R.string.metadata_permission; "missing" -> R.string.metadata_missing; else -> R.string.metadata_unavailable })}", fontSize = 13.sp)
    }
}

/**
 * State is seeded from initial only on first composition, because the remember calls have no keys.
 * Sizes are edited in decimal megabytes and durations in seconds.
 */
@Composable
fun MetadataFilterDialog(initial: MetadataFilter, apply: (MetadataFilter) -> Unit, close: () -> Unit) {
    var make by remember { mutableStateOf(initial.make.orEmpty()) }
    var device by remember { mutableStateOf(initial.device.orEmpty()) }
    var lens by remember { mutableStateOf(initial.lens.orEmpty()) }
    var place by remember { mutableStateOf(initial.placeLabel.orEmpty()) }
    var fps by remember { mutableStateOf(initial.minFps?.toString().orEmpty()) }
    var codec by remember { mutableStateOf(initial.codec.orEmpty()) }
    var format by remember { mutableStateOf(initial.format.orEmpty()) }
    var width by remember { mutableStateOf(initial.minWidth?.toString().orEmpty()) }
    var height by remember { mutableStateOf(initial.minHeight?.toString().orEmpty()) }
    // Converts bytes to megabytes, for example 2500000 becomes "2.5"; OK multiplies the value back
    // by 1,000,000.
    var minimum by remember { mutableStateOf(initial.minBytes?.let { (it / 1e6).toString() }.orEmpty()) }
    var maximum by remember { mutableStateOf(initial.maxBytes?.let { (it / 1e6).toString() }.orEmpty()) }
    var minAperture by remember { mutableStateOf(initial.minAperture?.toString().orEmpty()) }
    var maxAperture by remember { mutableStateOf(initial.maxAperture?.toString().orEmpty()) }
    var minMegapixels by remember { mutableStateOf(initial.minMegapixels?.toString().orEmpty()) }
    var maxMegapixels by remember { mutableStateOf(initial.maxMegapixels?.toString().orEmpty()) }
    var minDuration by remember { mutableStateOf(initial.minDurationMs?.let { (it / 1000.0).toString() }.orEmpty()) }
    var maxDuration by remember { mutableStateOf(initial.maxDurationMs?.let { (it / 1000.0).toString() }.orEmpty()) }
    var minLatitude by remember { mutableStateOf(initial.minLatitude?.toString().orEmpty()) }
    var maxLatitude by remember { mutableStateOf(initial.maxLatitude?.toString().orEmpty()) }
    var minLongitude by remember { mutableStateOf(initial.minLongitude?.toString().orEmpty()) }
    var maxLongitude by remember { mutableStateOf(initial.maxLongitude?.toString().orEmpty()) }
    // The checkbox state is passed through unchanged; it has no text form and cannot fail to
    // parse.
    var hasGps by remember { mutableStateOf(initial.hasGps) }
    var invalid by remember { mutableStateOf(false) }
    // The arguments are positional, so their order must match MetadataFilter's parameters. Any
    // throw from number() or the constructor sets invalid and keeps the dialog open. Example:
    // "1.5" seconds becomes 1500 ms, and a width of "1920.7" is cut to 1920.
    AlertDialog(onDismissRequest = close,
        confirmButton = { TextButton({ runCatching { MetadataFilter(make.ifBlank { null }, device.ifBlank { null }, lens.ifBlank { null }, place.ifBlank { null }, format.ifBlank { null }, width.number()?.toInt(), height.number()?.toInt(), minimum.number()?.times(1_000_000)?.toLong(), maximum.number()?.times(1_000_000)?.toLong(), fps.number(), codec.ifBlank { null }, minAperture.number(), maxAperture.number(), minMegapixels.number(), maxMegapixels.number(), minDuration.number()?.times(1_000)?.toLong(), maxDuration.number()?.times(1_000)?.toLong(), hasGps, minLatitude.number(), maxLatitude.number(), minLongitude.number(), maxLongitude.number()) }.onSuccess { apply(it); close() }.onFailure { invalid = true } }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { Row { TextButton({ apply(MetadataFilter()); close() }) { Text(stringResource(R.string.clear_filters)) }; TextButton(close) { Text(stringResource(android.R.string.cancel)) } } }, title = { Text(stringResource(R.string.filters)) },
        text = { Column(Modifier.heightIn(max = 550.dp).verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(8.dp)) {
            MetadataFilterField(R.string.camera_make, make) { make = it }; MetadataFilterField(R.string.camera_model, device) { device = it }; MetadataFilterField(R.string.lens, lens) { lens = it }; MetadataFilterField(R.string.file_format, format) { format = it }
            MetadataFilterField(R.string.place_label, place) { place = it }; MetadataFilterField(R.string.min_fps, fps) { fps = it }; MetadataFilterField(R.string.video_codec, codec) { codec = it }; MetadataFilterField(R.string.min_width, width) { width = it }; MetadataFilterField(R.string.min_height, height) { height = it }
            MetadataFilterField(R.string.min_size_mb, minimum) { minimum = it }; MetadataFilterField(R.string.max_size_mb, maximum) { maximum = it }
            MetadataFilterField(R.string.min_aperture, minAperture) { minAperture = it }; MetadataFilterField(R.string.max_aperture, maxAperture) { maxAperture = it }
            MetadataFilterField(R.string.min_mp, minMegapixels) { minMegapixels = it }; MetadataFilterField(R.string.max_mp, maxMegapixels) { maxMegapixels = it }
            MetadataFilterField(R.string.min_duration, minDuration) { minDuration = it }; MetadataFilterField(R.string.max_duration, maxDuration) { maxDuration = it }
            Row { Checkbox(hasGps, { hasGps = it }); Text(stringResource(R.string.has_gps)) }
            MetadataFilterField(R.string.min_lat, minLatitude) { minLatitude = it }; MetadataFilterField(R.string.max_lat, maxLatitude) { maxLatitude = it }
            MetadataFilterField(R.string.min_lon, minLongitude) { minLongitude = it }; MetadataFilterField(R.string.max_lon, maxLongitude) { maxLongitude = it }
            // Appears only after a failed OK and states no reason, so a non-number and a rejected
            // range give the same message.
            if (invalid) Text(stringResource(R.string.invalid_range), color=MaterialTheme.colorScheme.error)
        } })
}
/**
 * Blank gives null, which means no limit. Text that is not a number throws, and so do "NaN" and
 * "Infinity", because they parse but fail the finite check.
 */
private fun String.number(): Double? = if (isBlank()) null else requireNotNull(toDoubleOrNull()).also { require(it.isFinite()) }
/**
 * label is a string resource id; the field is single-line and full width, and every keystroke goes
 * to change.
 */
@Composable private fun MetadataFilterField(label: Int, value: String, change: (String) -> Unit) { OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true) }

/**
 * The button text shows the current label, if one is set, after the caption; tapping it opens a
 * dialog for editing the label.
 */
@Composable private fun PlaceLabelEditor(app: PhovueApp, media: Media, initial: String) {
    val open = remember { mutableStateOf(false) }
    // Keyed on initial, so when a reload brings a new label the edit text resets to it; the open
    // flag has no key and keeps its state.
    val label = remember(initial) { mutableStateOf(initial) }
    val scope = rememberCoroutineScope()
    TextButton({ open.value = true }) { Text(stringResource(R.string.place_label) + if (initial.isBlank()) "" else ": $initial") }
    // OK launches refreshPlaceLabel in the composition's scope and passes it the edit and open
    // state holders; cancelling only closes the dialog. An edit longer than 120 characters is
    // rejected whole, so a long paste leaves the text unchanged.
    if (open.value) AlertDialog({ open.value = false }, confirmButton = { TextButton({ scope.launch { refreshPlaceLabel(app, media, label, open) } }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton({ open.value = false }) { Text(stringResource(android.R.string.cancel)) } }, title = { Text(stringResource(R.string.place_label)) },
        text = { OutlinedTextField(label.value, { if (it.length <= 120) label.value = it }, singleLine = true) })
}
