/*
 * Queues media ids for removal and drives their deletion through MediaStore, returning the
 * function callers use to start it. An effect moves ids from pending into a batch. From Android 11
 * the batch becomes a trash request that the user confirms through the launcher. Below that, after
 * dialog approval, one item is deleted directly, or the system permission prompt is shown first.
 * Each success updates the app, calls onRemoved and shrinks pending, which triggers the next
 * batch. Any failure clears the queue, shows a toast and rescans.
 */
package dev.privalix.phovue

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberMediaDeletion(
	app: PhovueApp,
	onRemoved: (Set<Long>) -> Unit,
): (Set<Long>) -> Unit {
	// Saveable so the queue survives recreation while the system confirmation screen is showing.
	val pending = rememberSaveable { mutableStateOf(emptyList<Long>()) }
	// Ids currently handed to the system or being deleted.
	val batch = rememberSaveable { mutableStateOf(emptyList<Long>()) }
	// Stops the effect from starting a second batch while one awaits its result.
	val launched = rememberSaveable { mutableStateOf(false) }
	// Records the user's consent from the pre-Android-11 dialog.
	val legacyApproved = rememberSaveable { mutableStateOf(false) }
	// Lets the result callback and the effect call the latest onRemoved even if the caller passes
	// a new lambda.
	val removed = rememberUpdatedState(onRemoved)
	val scope = rememberCoroutineScope()
	val confirmation = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
		if (result.resultCode != Activity.RESULT_OK) {
			// A declined confirmation drops the whole queue, not only the current batch.
			pending.value = emptyList()
			batch.value = emptyList()
			launched.value = false
			legacyApproved.value = false
			return@rememberLauncherForActivityResult
		}
		scope.launch {
			try {
				val ids = batch.value.toSet()
				// Below Android 11, OK only grants access to the item, so it is deleted again
				// here; from Android 11 the system has already trashed the batch.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					withContext(Dispatchers.IO) {
						ids.forEach { id ->
							val candidate = app.media.value.firstOrNull { it.id == id } ?: error("Media unavailable after permission request")
							check(app.contentResolver.delete(Uri.parse(candidate.uri), null, null) > 0)
						}
					}
				}
				app.removeConfirmedMedia(ids)
				removed.value(ids)
				// Shrinking pending re-runs the effect for the next batch: 4500 ids go out as
				// 2000, 2000 and 500, each confirmed separately.
				pending.value = pending.value.filterNot { it in ids }
				batch.value = emptyList()
				launched.value = false
				if (pending.value.isEmpty()) {
					legacyApproved.value = false
					// Rescans only once the whole queue has drained.
					app.scan(true)
				}
			} catch (cause: Exception) {
				if (cause is CancellationException) throw cause
				pending.value = emptyList()
				batch.value = emptyList()
				launched.value = false
				legacyApproved.value = false
				Toast.makeText(app, R.string.media_delete_failed, Toast.LENGTH_LONG).show()
				app.scan(true)
			}
		}
	}
	// launched is not a key, so resetting it alone does not restart the effect; the change to
	// pending does.
	LaunchedEffect(pending.value, legacyApproved.value) {
		try {
			if (pending.value.isNotEmpty() && !launched.value && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || legacyApproved.value)) {
				// Below Android 11 items are deleted one at a time.
				batch.value = pending.value.take(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 2000 else 1)
				launched.value = true
				app.releaseModelMemory()
			} else {
				return@LaunchedEffect
			}
			val selected = batch.value.toSet()
			val selectedMedia = app.media.value.filter { it.id in selected }
			// Fails the whole queue if any batch id has left app.media since it was queued.
			check(selectedMedia.size == batch.value.size)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				val request = withContext(Dispatchers.IO) {
					MediaStore.createTrashRequest(app.contentResolver, selectedMedia.map { Uri.parse(it.uri) }, true)
				}
				confirmation.launch(IntentSenderRequest.Builder(request.intentSender).build())
			} else {
				try {
					withContext(Dispatchers.IO) {
						check(app.contentResolver.delete(Uri.parse(selectedMedia.single().uri), null, null) > 0)
					}
					val ids = batch.value.toSet()
					app.removeConfirmedMedia(ids)
					removed.value(ids)
					pending.value = pending.value.filterNot { it in ids }
					batch.value = emptyList()
					launched.value = false
					if (pending.value.isEmpty()) {
						legacyApproved.value = false
						app.scan(true)
					}
				} catch (confirm: RecoverableSecurityException) {
					// The user's answer arrives in the launcher callback, which retries the
					// delete.
					confirmation.launch(IntentSenderRequest.Builder(confirm.userAction.actionIntent.intentSender).build())
				}
			}
		} catch (cause: Exception) {
			if (cause is CancellationException) throw cause
			pending.value = emptyList()
			batch.value = emptyList()
			launched.value = false
			legacyApproved.value = false
			Toast.makeText(app, R.string.media_delete_failed, Toast.LENGTH_LONG).show()
			app.scan(true)
		}
	}
	// Below Android 11 this dialog blocks the effect until approved; cancelling or dismissing it
	// empties the queue.
	if (pending.value.isNotEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !legacyApproved.value) {
		AlertDialog(
			onDismissRequest = { pending.value = emptyList() },
			confirmButton = { TextButton(onClick = { legacyApproved.value = true }) { Text(stringResource(android.R.string.ok)) } },
			dismissButton = { TextButton(onClick = { pending.value = emptyList() }) { Text(stringResource(android.R.string.cancel)) } },
			title = { Text(stringResource(android.R.string.dialog_alert_title)) },
			text = { Text(stringResource(R.string.media_delete_legacy, pending.value.size)) },
		)
	}
	// Calls made while a queue is in progress are ignored, and ids no longer in app.media are
	// dropped.
	return { ids ->
		if (pending.value.isEmpty()) {
			val available = app.media.value.mapTo(HashSet(), Media::id)
			pending.value = ids.filter(available::contains)
		}
	}
}
