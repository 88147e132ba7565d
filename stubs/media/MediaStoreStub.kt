// Stand-in for the device's media store: the content provider of authority "media", serving the
// Files, Images and Video collections from the sample files it is given, with the columns the app
// projects, file opening for decoding and thumbnails, delete, and the system's trash request (which
// the confirming user, played by the caller of confirm, approves or refuses). It also plays the
// device's video decoder for its video items: their metadata and frames come from a poster
// picture. Registered by the start and by tests under Robolectric. See README, "Stand-ins".
package stubs.media

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class MediaStoreStub : ContentProvider() {
    data class Item(
        val id: Long, val file: File, val bucket: String, val takenMs: Long, val durationMs: Long = 0,
        val poster: File? = null, var trashed: Boolean = false,
    ) {
        val video get() = poster != null
        val mime get() = if (video) "video/mp4" else "image/" + file.extension.replace("jpg", "jpeg")
        val uri: Uri get() = ContentUris.withAppendedId((if (video) MediaStore.Video.Media.getContentUri(VOLUME) else MediaStore.Images.Media.getContentUri(VOLUME)), id)
        val picture get() = poster ?: file
    }

    val items = CopyOnWriteArrayList<Item>()

    override fun onCreate() = true

    private fun find(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { id -> items.firstOrNull { it.id == id && !it.trashed } }

    /** Adds an item: a picture, or a video with its poster picture, and tells observers. */
    fun add(item: Item) {
        items += item
        if (item.video) {
            val source = DataSource.toDataSource(context!!, item.uri)
            val (width, height) = size(item.picture)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, item.durationMs.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, item.mime)
            val frame = BitmapFactory.decodeFile(item.picture.path)
            for (ms in 0 until item.durationMs.coerceAtLeast(1) step 15_000) {
                ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, frame)
                ShadowMediaMetadataRetriever.addScaledFrame(source, ms * 1000, 640, 640, frame)
            }
        }
        changed()
    }

    fun remove(id: Long) {
        items.removeIf { it.id == id }
        changed()
    }

    private fun changed() = context!!.contentResolver.notifyChange(MediaStore.Files.getContentUri("external"), null)

    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file.path, it) }.let { it.outWidth to it.outHeight }

    /**
     * The selection, its arguments and sortOrder are ignored here: rows are filtered only by
     * collection and trailing id, and always come newest takenMs first, whereas the platform's
     * MediaStore applies all three.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val segments = uri.pathSegments
        val rows = items.filter { !it.trashed }
            .filter { item -> when { "images" in segments -> !item.video; "video" in segments -> item.video; else -> true } }
            .filter { item -> segments.last().toLongOrNull()?.let { it == item.id } ?: true }
            .sortedByDescending { it.takenMs }
        val columns = projection ?: arrayOf(FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.MIME_TYPE)
        return MatrixCursor(columns).apply {
            rows.forEach { item ->
                val (width, height) = size(item.picture)
                addRow(columns.map { column ->
                    when (column) {
                        FileColumns._ID -> item.id
                        FileColumns.DISPLAY_NAME -> item.file.name
                        FileColumns.BUCKET_DISPLAY_NAME -> item.bucket
                        FileColumns.BUCKET_ID -> item.bucket.hashCode().toString()
                        FileColumns.DATE_TAKEN -> item.takenMs
                        FileColumns.DATE_ADDED -> item.takenMs / 1000
                        FileColumns.DATE_MODIFIED -> item.file.lastModified() / 1000
                        FileColumns.MEDIA_TYPE -> if (item.video) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE
                        FileColumns.DURATION -> item.durationMs
                        FileColumns.WIDTH -> width
                        FileColumns.HEIGHT -> height
                        FileColumns.MIME_TYPE -> item.mime
                        FileColumns.SIZE -> item.file.length()
                        // Every row gets a fixed generation of 1, where the platform's MediaStore
                        // raises an item's generation each time it changes.
                        MediaStore.MediaColumns.GENERATION_MODIFIED -> 1
                        MediaStore.MediaColumns.VOLUME_NAME -> VOLUME
                        else -> null
                    }
                }.toTypedArray())
            }
        }
    }

    override fun getType(uri: Uri) = find(uri)?.mime

    /**
     * The mode is ignored and every file opens read-only, where the platform's MediaStore can open
     * an item for writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(find(uri)?.file ?: throw java.io.FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    // Thumbnails: a picture serves itself, a video its poster. Each is served whole, with no declared
    // length, so openFileDescriptor accepts it.
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
        val item = find(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        val file = if (mimeTypeFilter.startsWith("image/")) item.picture else item.file
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * Only a uri ending in an item's id deletes anything, and the selection is ignored; the
     * platform's MediaStore can also delete the rows a selection matches in a collection.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = find(uri) ?: return 0
        remove(item.id)
        return 1
    }

    /** MediaStore.createTrashRequest: a request that the user must confirm, carrying its items. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_trash_request") return null
        val clip = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, android.content.ClipData::class.java)!!
        val uris = ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri })
        val request = Intent(TRASH_REQUEST).setPackage(context!!.packageName).putParcelableArrayListExtra("uris", uris)
        return Bundle().apply { putParcelable("result", PendingIntent.getActivity(context, uris.hashCode(), request, PendingIntent.FLAG_IMMUTABLE)) }
    }

    /**
     * Nothing can be inserted or updated here: insert gives null and update gives 0, where the
     * platform's MediaStore creates or changes the row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /** The user answers the activity's last trash request; approving moves its items to the trash. */
    fun confirm(activity: Activity, approve: Boolean) {
        val request = shadowOf(activity).lastIntentSenderRequest ?: error("No request is waiting")
        val intent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        if (approve) {
            intent.getParcelableArrayListExtra("uris", Uri::class.java)!!.forEach { uri -> find(uri)?.trashed = true }
            changed()
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    companion object {
        const val VOLUME = "external_primary"
        private const val TRASH_REQUEST = "stubs.media.TRASH_REQUEST"

        /** Registers the store for authority "media" with the sample files of stubs/media/samples. */
        fun install(context: Context, samples: File = File("stubs/media/samples")): MediaStoreStub {
            val store = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
            val day = 86_400_000L
            val now = System.currentTimeMillis()
            listOf("sunset.png" to "Camera", "park.png" to "Camera", "beach.png" to "Travel", "document.png" to "Screenshots")
                .forEachIndexed { index, (name, bucket) -> store.add(Item(index + 1L, File(samples, name), bucket, now - (index + 1) * day)) }
            store.add(Item(5, File(samples, "clip.mp4"), "Camera", now - 5 * day, 20_000, File(samples, "clip.png")))
            return store
        }
    }
}
