/*
 * Holds the app's shared state as StateFlows that the screens observe, and coordinates media
 * scanning, metadata refresh and indexing. onCreate restores the saved scope and search mode and
 * switches indexing off. It then registers a MediaStore observer that calls scan(true) and keeps a
 * 15-minute periodic ScanWorker queued. scan publishes a cached, then a stored, then a freshly
 * scanned media list and syncs the store. It then hands the list to refreshMetadata, and either
 * step may call scheduleIndex. scheduleIndex starts IndexService or queues WorkManager work, while
 * pauseIndex and releaseModelMemory stop it; the flags indexing, indexStarting, paused and
 * releasingMemory keep these paths from overlapping.
 */
package dev.privalix.phovue

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PhovueApp : Application() {
    /**
     * Starts as IndexScope.recentYear() and keeps that value unless onCreate finds a scope written
     * by saveScope.
     */
    val indexScope = MutableStateFlow(IndexScope.recentYear())
    /**
     * True makes scan and refreshMetadata use visual.profile; false uses the current model,
     * falling back to "2B", and lets scan enqueue and schedule indexing.
     */
    val basicSearch = MutableStateFlow(true)
    val thumbnails by lazy { GalleryThumbnails(this) }
    val visual by lazy { VisualSearch(this) }
    val suggestions by lazy { SearchSuggestions(this) }

    /**
     * Null from/through dates are stored as null, so onCreate's getString returns null for them.
     * The "saved" flag is what tells onCreate that a stored scope exists.
     */
    fun saveScope() {
        val scope = indexScope.value
        getSharedPreferences("index-scope", MODE_PRIVATE).edit()
            .putString("from", scope.from?.toString())
            .putString("through", scope.through?.toString())
            .putBoolean("photos", scope.photos)
            .putBoolean("videos", scope.videos)
            .putStringSet("albums", scope.albums)
            .putBoolean("saved", true)
            .apply()
    }

    fun selectSearchMode(basic: Boolean) {
        // The mode is ignored while an index is starting or running, so the profile cannot change
        // under it. The choice is persisted and read back in onCreate.
        if (indexing.value || indexStarting.value) return
        inference.stop()
        basicSearch.value = basic
        suggestions.invalidate()
        getSharedPreferences("search", MODE_PRIVATE).edit().putBoolean("basic", basic).apply()
    }

    /**
     * Decides in scheduleIndex whether to start the foreground service or queue WorkManager, and
     * whether to ask for notification permission.
     */
    @Volatile var activityVisible = false
    val store by lazy { Store(this) }
    val models by lazy { Models(this) }
    val inference by lazy { InferenceClient(this) }
    // Renamed on the JVM so it does not clash with Context.getResources().
    @get:JvmName("getResourceSnapshot")
    val resources = MutableStateFlow<ResourceSnapshot?>(null)
    val embedding by lazy { Embedding(models) }
    private var scanJob: Job? = null
    val media = MutableStateFlow<List<Media>>(emptyList())
    val albumSnapshot = MutableStateFlow<List<CachedAlbum>>(emptyList())
    val catalogReady = MutableStateFlow(false)
    val coverage = MutableStateFlow(0)
    val indexSummary = MutableStateFlow(IndexSummary())
    val metadataRevision = MutableStateFlow(0)
    val message = MutableStateFlow("")
    val indexStatus = MutableStateFlow("")
    /**
     * SupervisorJob lets a failing scan or metadata child fail without cancelling its siblings in
     * this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var metadataJob: Job? = null
    @Volatile var indexJob: Job? = null
    /**
     * True at start and set true again in onCreate; in this class only scheduleIndex sets it
     * false. scan and refreshMetadata schedule indexing only while it is false.
     */
    @Volatile var paused = true
    val releasingMemory = MutableStateFlow(false)
    /**
     * elapsedRealtime in milliseconds; 0 means no completed scan and disables the five-second
     * debounce in scan.
     */
    @Volatile private var lastScanCompletedAt = 0L

    val indexMutex = Mutex()
    val indexing = MutableStateFlow(false)
    val indexStarting = MutableStateFlow(false)
    val indexItemStarted = MutableStateFlow(0L)
    val engineBackend = MutableStateFlow("CPU")
    /**
     * Null until scheduleIndex publishes the ids chosen for the current run.
     */
    val indexSelection = MutableStateFlow<Set<Long>?>(null)
    val notificationRequest = MutableStateFlow(false)

    suspend fun releaseModelMemory() {
        withContext(Dispatchers.IO) {
            // compareAndSet turns overlapping calls into no-ops, and scheduleIndex refuses to
            // start while the flag is set.
            if (!releasingMemory.compareAndSet(false, true)) return@withContext
            try {
                // Indexing is paused and its job joined before the runtime is touched, so no index
                // step uses the model while it is being closed. The finally block clears the flag
                // even on failure or cancellation.
                pauseIndex()
                indexJob?.cancelAndJoin()
                models.runtimeLock.withLock {
                    inference.stop(); embedding.close()
                    models.current.value?.let { models.state(it, "unloaded") }
                }
            } finally { releasingMemory.value = false }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // onCreate runs in every process of the app, and this setup runs only in the one named
        // after the package.
        if (Application.getProcessName() != packageName) return
        getSharedPreferences("index-scope", MODE_PRIVATE).apply {
            // Without the saved flag the recentYear default stays. The fallback defaults are
            // photos on, videos off and no albums.
            if (!getBoolean("saved", false)) return@apply
            indexScope.value = IndexScope(
                getString("from", null)?.let(LocalDate::parse), getString("through", null)?.let(LocalDate::parse),
                getBoolean("photos", true), getBoolean("videos", false), getStringSet("albums", emptySet())!!.toSet()
            )
        }
        basicSearch.value = getSharedPreferences("search", MODE_PRIVATE).getBoolean("basic", true)
        // One-time migration: below revision 1 it records revision 1, turns gpu and indexing off
        // and cancels queued "index" work; later starts skip it because the revision is persisted.
        if (getSharedPreferences("runtime", MODE_PRIVATE).getInt("stability_revision", 0) < 1) {
            getSharedPreferences("runtime", MODE_PRIVATE).edit().putInt("stability_revision", 1).putBoolean("gpu", false).apply()
            getSharedPreferences("index", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
            WorkManager.getInstance(this).cancelUniqueWork("index")
        }
        // Cleared on every start, so indexing does not resume by itself; only scheduleIndex turns
        // it back on.
        getSharedPreferences("index", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
        message.value = getString(R.string.media_prepare)
        paused = true
        // Watches the external files URI including descendants. Each change calls scan(true),
        // which skips the debounce; the main-looper handler runs onChange on the main thread, and
        // scan moves the work to the IO scope.
        contentResolver.registerContentObserver(
            MediaStore.Files.getContentUri("external"),
            true,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) = scan(true)
            }
        )
        // KEEP leaves an already queued periodic request in place, so each process start does not
        // reschedule it.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "media-rescan",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ScanWorker>(15, TimeUnit.MINUTES).build()
        )
    }

    /**
     * Any one of the three grants counts, including access limited to user-selected items;
     * hasFullMediaPermission needs both the images and video grants.
     */
    fun hasMediaPermission() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        sequenceOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ).any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    } else {
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    suspend fun removeConfirmedMedia(ids: Set<Long>) {
        // Both jobs are joined first so a running scan or metadata pass cannot publish or save the
        // removed items again. Then the list, albums, preview cache and thumbnails are updated,
        // and metadataRevision is bumped so observers reload.
        scanJob?.cancelAndJoin()
        metadataJob?.cancelAndJoin()
        withContext(Dispatchers.IO) { store.removeMedia(ids) }
        media.value = media.value.filter { it.id !in ids }
        albumSnapshot.value = GalleryPreview.albums(media.value)
        GalleryPreview.clear(this)
        thumbnails.clear()
        metadataRevision.value++
    }

    /**
     * Synchronized so observer callbacks and direct callers do not race on scanJob.
     */
    @Synchronized
    fun scan(force: Boolean = false) {
        val fullAccess = hasFullMediaPermission()
        // Without full access the cached catalogue and preview are dropped at once and the
        // debounce is reset, while limited access can still scan below.
        if (!fullAccess) {
            albumSnapshot.value = emptyList(); catalogReady.value = false
            GalleryPreview.clear(this@PhovueApp); media.value = emptyList(); thumbnails.clear()
            lastScanCompletedAt = 0
        }
        // Example: a non-forced call 3000 ms after the last completed scan returns, and one at
        // 6000 ms proceeds; a forced call skips both checks.
        if (!force && (scanJob?.isActive == true || SystemClock.elapsedRealtime() - lastScanCompletedAt < 5000)) return
        scanJob?.cancel()
        scanJob = scope.launch {
            // On an empty list the cached preview is shown first and then replaced by the stored
            // list. A store failure yields an empty list, and ensureActive keeps a cancelled scan
            // from overwriting newer values.
            if (hasFullMediaPermission() && media.value.isEmpty()) {
                GalleryPreview.read(this@PhovueApp)?.let { (cachedMedia, cachedAlbums) ->
                    media.value = cachedMedia; albumSnapshot.value = cachedAlbums
                }
                val libraryMedia = runCatching { store.media() }.getOrDefault(emptyList())
                currentCoroutineContext().ensureActive()
                media.value = libraryMedia; albumSnapshot.value = GalleryPreview.albums(libraryMedia); catalogReady.value = true
            }
            // A later scan(true) cancels this job during the delay, so a burst of change
            // notifications ends in one scan.
            if (force) delay(150)
            // With no media access at all, the store is synced with an empty list and every
            // published view is cleared.
            if (!hasMediaPermission()) {
                store.sync(emptyList(), emptySet(), true)
                media.value = emptyList(); albumSnapshot.value = emptyList(); catalogReady.value = false
                thumbnails.clear()
                indexSummary.value = IndexSummary(); message.value = getString(R.string.media_permission)
                return@launch
            }
            try {
                val libraryMedia = scanMedia(this@PhovueApp)
                currentCoroutineContext().ensureActive()
                media.value = libraryMedia
                albumSnapshot.value = GalleryPreview.albums(libraryMedia)
                catalogReady.value = true
                // The preview cache is written only with full access, so a limited user selection
                // is not kept on disk.
                if (hasFullMediaPermission()) runCatching { GalleryPreview.write(this@PhovueApp, libraryMedia) }
                store.sync(libraryMedia, emptySet(), true)
                lastScanCompletedAt = SystemClock.elapsedRealtime()
                indexSummary.value = store.indexSummary(if (basicSearch.value) visual.profile else models.current.value ?: "2B")
                refreshMetadata(libraryMedia)
                message.value = getString(R.string.media_scanned, libraryMedia.size)
                // In model mode, pending work is queued for the current model. Indexing is
                // scheduled only when unpaused and enabled with work pending, which after onCreate
                // needs an earlier scheduleIndex in this process.
                if (!basicSearch.value) models.current.value?.let { saved ->
                    store.enqueue(saved)
                    if (!paused && getSharedPreferences("index", MODE_PRIVATE).getBoolean("enabled", false) &&
                        store.pending(saved).isNotEmpty()
                    ) scheduleIndex()
                }
            } catch (error: SecurityException) {
                store.sync(emptyList(), emptySet(), true)
                media.value = emptyList(); albumSnapshot.value = emptyList(); catalogReady.value = false
                thumbnails.clear(); indexSummary.value = IndexSummary()
                message.value = getString(R.string.permission_changed)
            } catch (error: Exception) {
                Log.e("MediaScanner", "Media scan failed", error); message.value = getString(R.string.scan_failed)
            }
        }
    }

    private fun hasFullMediaPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            .all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    } else hasMediaPermission()

    private fun refreshMetadata(items: List<Media>) {
        // A new refresh cancels the previous one, so only the latest media list is processed.
        metadataJob?.cancel()
        metadataJob = scope.launch {
            val reader = MetadataReader(this@PhovueApp)
            val allows = if (reader.locationAllowed()) "1" else "0"
            // Maps media_id to its stored (source_version, location_allowed) pair, both kept as
            // strings from the JSON rows.
            val saved = store.sql("SELECT media_id,source_version,location_allowed FROM media_metadata")
                .let { rows -> buildMap<Long, Pair<String, String>> {
                    repeat(rows.length()) { index -> rows.getJSONObject(index).run { put(getString("media_id").toLong(), getString("source_version") to getString("location_allowed")) } }
                } }
            items.forEach { item ->
                currentCoroutineContext().ensureActive()
                // An item is skipped only when both its version and the location flag match, so a
                // change in location permission reprocesses every item.
                if (saved[item.id]?.first == MetadataReader.version(item) &&
                    saved[item.id]?.second == allows
                ) return@forEach
                runCatching {
                    val indexedPositions = store.sql("SELECT start,source_signature FROM analysis WHERE media_id=${item.id}")
                    val positions = buildList { repeat(indexedPositions.length()) { add(indexedPositions.getJSONObject(it).getString("start").toLong()) } }
                    // Fingerprints are read only for the start positions an item already has in
                    // analysis.
                    val fingerprints = if (positions.isEmpty()) emptyMap() else MediaFingerprint.read(this@PhovueApp, item, positions)
                    val metadata = reader.read(item)
                    currentCoroutineContext().ensureActive()
                    store.saveMetadata(item, metadata, fingerprints)
                    // Waits 20 ms between items. runCatching also catches cancellation, so it is
                    // rethrown to stop the loop; other failures are logged, nothing is saved, and
                    // the item is retried on the next refresh.
                    delay(20)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    Log.w("MetadataScanner", "Metadata refresh failed for an accessible media item", error)
                }
            }
            // Coverage, summary and revision are updated once after the whole pass, not per item.
            val profile = if (basicSearch.value) visual.profile else models.current.value ?: "2B"
            coverage.value = store.coverage(profile)
            indexSummary.value = store.indexSummary(profile)
            metadataRevision.value++
            models.current.value?.let { active ->
                if (!basicSearch.value && !paused && getSharedPreferences("index", MODE_PRIVATE).getBoolean("enabled", false) &&
                    store.pending(active).isNotEmpty()
                ) scheduleIndex()
            }
        }
    }

    fun scheduleIndex(mediaIds: Set<Long>? = null) {
        // Returns at once while memory is being released or an index is starting or running.
        if (releasingMemory.value || indexing.value || indexStarting.value) return
        // Without explicit ids the configured scope decides which media get indexed.
        val selected = mediaIds ?: indexScope.value.select(store.media())
        store.saveSelection(selected)
        getSharedPreferences("index", MODE_PRIVATE).edit().putBoolean("scoped", true).apply()
        indexSelection.value = selected
        paused = false
        getSharedPreferences("index", MODE_PRIVATE).edit().putBoolean("enabled", true).apply()
        if (activityVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED &&
            !getSharedPreferences("index", MODE_PRIVATE).getBoolean("notification_asked", false)
        ) {
            // Asks at most while the "notification_asked" flag is false, and only on Android 13
            // and later while the app is visible.
            notificationRequest.value = true
        }
        // Prefer the foreground service while visible; otherwise fall back to WorkManager.
        if (activityVisible || indexing.value) {
            // The intent's media_ids extra is null, and the selection was already stored by
            // saveSelection. On success any queued "index" work is cancelled so the two runners do
            // not both start.
            try {
                indexStarting.value = true
                if (!indexing.value) indexStatus.value = getString(R.string.index_starting)
                ContextCompat.startForegroundService(
                    this, Intent(this, IndexService::class.java).putExtra("media_ids", null as LongArray?)
                )
                WorkManager.getInstance(this).cancelUniqueWork("index")
                return
            } catch (error: IllegalStateException) {
                // A refused foreground start clears the starting flag and falls through to queued
                // work.
                indexStarting.value = false
                Log.w("MediaIndexer", "Foreground start deferred", error)
            }
        }
        enqueueIndexWork(mediaIds)
    }

    fun enqueueIndexWork(mediaIds: Set<Long>? = null) {
        // KEEP leaves existing index work untouched. Retries back off exponentially from 30
        // seconds.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "index", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<IndexWorker>().setInputData(workDataOf()).setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        )
    }

    fun pauseIndex() {
        // Disables indexing persistently, cancels queued work and stops the service. It does not
        // reset indexing, and the status line mirrors the paused message.
        visual.reset()
        paused = true
        indexStarting.value = false
        getSharedPreferences("index", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
        inference.stop(); WorkManager.getInstance(this).cancelUniqueWork("index")
        stopService(Intent(this, IndexService::class.java))
        message.value = getString(R.string.index_paused); indexStatus.value=message.value
    }

}
