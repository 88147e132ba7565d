/*
 * Keeps the on-device model packages. It reads the bundled manifests, lays out one folder per
 * revision under no-backup storage, tracks each model's lifecycle in shared preferences, and
 * publishes state, download snapshots and status text as state flows. start checks the package
 * against a storage and memory budget, records a reservation and enqueues unique WorkManager work
 * named "download-<id>". verify checks size, SHA-256 and the GGUF header, then writes a verified
 * marker. activate, serialized by runtimeLock, verifies the whole package, loads it into the app's
 * inference engine and writes the loaded marker that ready() requires. delete and cancelAndClean
 * take per-hash artifact locks before they remove files.
 */
package dev.privalix.phovue

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Persistent state lives in preferences under the keys "state-<id>", "error-<id>", "work-<id>",
 * "active" and "reservations", so it survives a restart. The flows are rebuilt from those keys and
 * from the files on disk.
 */
class Models(private val context: Context) {
    val root = File(context.noBackupFilesDir, "models").apply { mkdirs() }
    private val preferences = context.getSharedPreferences("models", Context.MODE_PRIVATE)
    val runtimeLock = Mutex()
    val status = MutableStateFlow("")
    val progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * Starts from the persisted "active" key, or null when there is none. activateLocked and
     * delete update the flow and the key together.
     */
    val current = MutableStateFlow(preferences.getString("active", null))
    /**
     * Parsed once at construction, in catalog order. A missing asset or a missing required key
     * throws, and construction fails. Without "display_name", id "2B" gets the label "Qwen3-VL
     * 2B".
     */
    val specs = ModelCatalog.manifests.map { (_, path) ->
        val json = context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(json)
        val array = root.getJSONArray("files")
        ModelSpec(
            id = root.getString("id"),
            revision = root.getString("revision"),
            files = List(array.length(), {
                val value = array.getJSONObject(it)
                Artifact(
                    value.getString("name"), value.getLong("bytes"),
                    value.getString("sha256"), value.getString("url")
                )
            }), displayName = root.optString("display_name", "Qwen3-VL ${root.getString("id")}")
        )
    }
    /**
     * first throws NoSuchElementException for an unknown id, while modelRoot checks with require
     * and throws IllegalArgumentException instead.
     */
    private fun spec(id: String) = specs.first { it.id == id }
    fun modelRoot(id: String): File {
        require(specs.any { it.id == id }) { "Unknown model identifier" }
        return File(root, id)
    }
    /**
     * Each call has side effects: it creates the revision folder, moves older flat files into it,
     * and writes the ownership list if it is missing. So even read-only checks such as
     * filesPresent, verified and transfer can create folders and files.
     */
    fun dir(id: String): File {
        val directory = File(modelRoot(id), spec(id).revision).apply { mkdirs() }
        // Files from the layout without a revision folder move into it.
        spec(id).files.forEach { artifact ->
            listOf(artifact.name, "${artifact.name}.part", "${artifact.name}.etag").forEach { name ->
                val legacy = File(modelRoot(id), name)
                val actual = File(directory, name)
                if (legacy.isFile && !actual.exists()) legacy.renameTo(actual)
            }
        }
        File(modelRoot(id), "verified-${spec(id).revision}").let { legacy ->
            val actual = File(directory, legacy.name)
            if (legacy.isFile && !actual.exists()) legacy.renameTo(actual)
        }
        // Every name this revision may create is listed: artifacts with their .part and .etag
        // partials, the verified and loaded markers, and the list itself. The list is written only
        // when absent, so a later manifest change does not rewrite an existing one.
        val owned = spec(id).files.flatMap { listOf(it.name, "${it.name}.part", "${it.name}.etag") } +
            listOf("verified-${spec(id).revision}", "loaded-${spec(id).revision}-f174553e-cpu-v1", "managed-files.json")
        File(directory, "managed-files.json").let { ownership -> if (!ownership.exists()) ownership.writeText(JSONArray(owned).toString()) }
        return directory
    }
    // Only names listed in a revision's ownership file that stay inside that folder count as managed.
    private fun managedFiles(id: String): List<File> = modelRoot(id).listFiles()
        ?.filter { it.isDirectory }
        .orEmpty()
        .filterNot { Files.isSymbolicLink(it.toPath()) }
        .flatMap { revision ->
            val ownership = File(revision, "managed-files.json")
            if (!ownership.isFile) return@flatMap emptyList<File>()
            // An unreadable or malformed list yields an empty array, so that revision contributes
            // nothing. Names containing a separator, "..", symlinks, or names whose canonical
            // parent is not the revision folder are dropped, so "../x" or "a/b" never resolve
            // outside it.
            runCatching { JSONArray(ownership.readText()) }.getOrElse { JSONArray() }.let { array ->
                List(array.length()) { index -> array.getString(index) }.mapNotNull { name ->
                    File(revision, name).takeIf { !name.contains('/') && !name.contains('\\') && name != ".." && !Files.isSymbolicLink(it.toPath()) && it.parentFile?.canonicalPath == revision.canonicalPath }
                }
            }
        }
    /**
     * E5 and EG2* models stand alone. Any other model also needs E5, so "4B" yields [4B spec, E5
     * spec].
     */
    fun packageSpecs(id: String) = if (id == "E5" || id.startsWith("EG2")) listOf(spec(id)) else listOf(spec(id), spec("E5"))
    /**
     * The size must match exactly. An absent file has length 0, so it fails unless the manifest
     * says 0 bytes.
     */
    fun filesPresent(id: String) = spec(id).files.all { File(dir(id), it.name).length() == it.bytes }
    /**
     * This needs only the marker plus matching sizes. Content is rehashed only by verify.
     */
    fun verified(id: String) = File(dir(id), "verified-${spec(id).revision}").exists() && filesPresent(id)
    private fun loadedMarker(id: String) = File(dir(id), "loaded-${spec(id).revision}-f174553e-cpu-v1")
    /**
     * && binds tighter than ||. E5 and EG2* are ready once verified; every other model also needs
     * E5 verified and its own loaded marker.
     */
    fun ready(id: String) = verified(id) && (id == "E5" || id.startsWith("EG2") || verified("E5") && loadedMarker(id).exists())
    /**
     * A stored in-progress or terminal state wins. Stored "active" and "missing" are not in the
     * set, so state is derived instead: "active" if current and ready, then "ready", then the
     * stored value when nothing is verified or complete, otherwise "pending" (files whole but not
     * yet verified).
     */
    fun state(id: String): String = when {
        preferences.getString("state-$id", "missing").let {
            it in setOf("unloaded", "loading", "verifying", "downloading", "waiting", "deleting", "failed", "paused", "cancelled")
        } -> preferences.getString("state-$id", "missing") ?: "missing"
        current.value == id && ready(id) -> "active"
        ready(id) -> "ready"
        !verified(id) && !filesPresent(id) -> preferences.getString("state-$id", "missing") ?: "missing"
        else -> "pending"
    }
    fun label(state: String) = context.getString(labelResource(state))
    /**
     * Any unknown state, including "missing", maps to state_missing. "deleting" reuses the
     * delete_model string.
     */
    fun labelResource(state: String): Int = when (state) {
        "active" -> R.string.state_active; "ready" -> R.string.state_ready; "pending" -> R.string.state_pending
        "downloading" -> R.string.state_downloading; "paused" -> R.string.state_paused; "cancelled" -> R.string.state_cancelled; "failed" -> R.string.state_failed
        "unloaded" -> R.string.state_unloaded; "loading" -> R.string.state_loading; "verifying" -> R.string.state_verifying; "waiting" -> R.string.state_waiting; "deleting" -> R.string.delete_model; else -> R.string.state_missing
    }

    /**
     * Holds one snapshot per spec and is replaced as a whole by refreshDownloads.
     */
    val downloads = MutableStateFlow<Map<String, DownloadSnapshot>>(emptyMap())
    /**
     * Holds the last file name reported per id.
     */
    private val transferFiles = ConcurrentHashMap<String, String>()
    /**
     * Holds the last progress sample per id as (elapsedRealtime ms, downloaded bytes).
     */
    private val speedSamples = ConcurrentHashMap<String, Pair<Long, Long>>()
    /**
     * Holds the last computed speed in bytes per second.
     */
    private val rates = ConcurrentHashMap<String, Long>()
    /**
     * One Mutex per artifact hash, created lazily and never removed. Two packages sharing a hash
     * share its lock.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Maps model id to (hash to remaining bytes), restored from preferences. Malformed JSON starts
     * empty. Every mutation runs under this instance's monitor and is persisted right away.
     */
    private val reservations: MutableMap<String, MutableMap<String, Long>> = run {
        val root = runCatching { JSONObject(preferences.getString("reservations", "{}")!!) }.getOrDefault(JSONObject())
        buildMap<String, MutableMap<String, Long>> { root.keys().forEach { id -> val byHash = root.getJSONObject(id); put(id, buildMap { byHash.keys().forEach { put(it, byHash.getLong(it)) } }.toMutableMap()) } }.toMutableMap()
    }
    /**
     * True only in debug builds on an emulator-like device. In that case model "4B" may bypass the
     * memory check.
     */
    val emulatorOverride: Boolean =
        BuildConfig.DEBUG && (Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("sdk", true) || Build.PRODUCT.startsWith("sdk"))
    /**
     * This runs after all fields above are set. refreshDownloads already calls dir for every spec
     * at startup.
     */
    init { refreshDownloads()
        // Reservations whose download work is no longer running are dropped.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { synchronized(this@Models) { reservations.keys.toList() }.forEach {
            // A blocking lookup with a 15 s timeout, run on an IO coroutine. A failure or timeout
            // counts as active, so the reservation is kept.
            val active = runCatching { WorkManager.getInstance(context).getWorkInfosForUniqueWork("download-$it").get(15, TimeUnit.SECONDS).any { work -> !work.state.isFinished } }.getOrDefault(true)
            if (!active) releaseReservation(it)
        } }
    }

    /**
     * The error is overwritten on every call, so omitting it clears the previous reason. apply
     * writes asynchronously, but reads see the new value at once.
     */
    fun state(id: String, value: String, error: String = "") { preferences.edit().putString("state-$id", value).putString("error-$id", error).apply(); refreshDownloads(); status.value = "$id · ${label(value)}" }
    fun transfer(id: String): DownloadSnapshot {
        val files = listOf(spec(id))
        val total = files.sumOf { it.bytes }
        // Only this spec is counted, not the E5 dependency. Each artifact counts the larger of its
        // final file and its .part, capped at its size. A 100-byte artifact with a 40-byte .part
        // and no final file adds 40.
        val downloaded = files.sumOf { item -> item.files.sumOf { File(dir(item.id), it.name).length().coerceAtLeast(File(dir(item.id), "${it.name}.part").length()).coerceAtMost(it.bytes) } }
        val state = state(id)
        val now = SystemClock.elapsedRealtime()
        // With no sample yet, first is 0, so fresh is true only in the first 4 s after boot. Speed
        // is reported only while downloading and while the last sample is under 4 s old.
        val fresh = now - (speedSamples[id]?.first ?: 0L) < 4_000L
        val rate = if (state == "downloading" && fresh) rates[id] ?: 0L else 0L
        return DownloadSnapshot(state, downloaded.coerceAtMost(total), total, transferFiles[id].orEmpty(), rate,
            preferences.getString("error-$id", "").orEmpty())
    }
    fun refreshDownloads() { downloads.value = specs.associate { it.id to transfer(it.id) } }
    fun recordProgress(id: String, component: String, fileName: String) {
        // The model id and the component id both get updated. The set removes the duplicate when
        // they are equal.
        val instant = SystemClock.elapsedRealtime(); setOf(id, component).forEach { target ->
            transferFiles[target] = fileName
            val downloaded = transfer(target).downloaded
            // put returns the previous sample. If 5,000,000 more bytes arrive over 2,000 ms, the
            // rate becomes 2,500,000 bytes/s. A non-advancing clock or a shrinking byte count
            // leaves the old rate.
            speedSamples.put(target, Pair(instant, downloaded))?.let { (time, previous) ->
                if (instant > time && downloaded >= previous) rates[target] = (downloaded - previous) * 1_000 / (instant - time)
            }
        }
        refreshDownloads()
    }

    /**
     * Only models stored as downloading, waiting or verifying are rechecked. RUNNING or absent
     * work keeps the stored state. A lookup timeout (10 s each) or failure propagates to the
     * caller.
     */
    suspend fun reconcileDownloads() = withContext(Dispatchers.IO) {
        specs.forEach { item ->
            val operation = preferences.getString("state-${item.id}", "missing")
            if (operation !in setOf("downloading", "waiting", "verifying")) return@forEach
            val manager = WorkManager.getInstance(context)
            val savedId = preferences.getString("work-${item.id}", null)
            // The saved request id takes priority. Without one, the first unfinished work under
            // the unique name is used.
            val work = if (savedId == null) {
                manager.getWorkInfosForUniqueWork("download-${item.id}").get(10, TimeUnit.SECONDS).firstOrNull { !it.state.isFinished }
            } else {
                manager.getWorkInfoById(UUID.fromString(savedId)).get(10, TimeUnit.SECONDS)
            }
            val recovered = when (work?.state) {
                WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> "waiting"
                WorkInfo.State.FAILED -> "failed"; WorkInfo.State.CANCELLED -> "paused"
                // "pending" is not in state()'s stored set, so the shown state is then derived
                // from the files.
                WorkInfo.State.SUCCEEDED -> "pending"
                else -> return@forEach
            }
            // Preferences are written only on change, and a failure is tagged "network".
            if (recovered != operation) state(item.id, recovered, if (recovered == "failed") "network" else "")
        }
        refreshDownloads()
    }

    fun snapshot(): DeviceSnapshot {
        // A failed memory query yields null memory figures instead of throwing.
        val memory = runCatching { ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) } }.getOrNull()
        // A usable space of 0 becomes null. The last flag reports arm64-v8a support.
        return DeviceSnapshot(memory?.totalMem, memory?.availMem, root.usableSpace.takeIf { it > 0L }, "arm64-v8a" in Build.SUPPORTED_ABIS)
    }

    /**
     * Demand covers every artifact in the package, E5 included, with final and partial sizes.
     * Other models' reservations merge per hash by maximum, so a shared artifact counts once. For
     * example, 4B holding h=300 and 2B holding h=500 give peers h=500.
     */
    @Synchronized fun capacity(id: String, admission: Boolean = true): CapacityAssessment {
        val artifacts = packageSpecs(id).flatMap { item -> item.files.map { artifact ->
            ArtifactDemand(artifact.sha256, artifact.bytes, File(dir(item.id), artifact.name).length(), File(dir(item.id), "${artifact.name}.part").length())
        } }
        val peers = reservations.filterKeys { it != id }.values.fold(emptyMap<String, Long>()) { total, value ->
            total + value.mapValues { maxOf(total[it.key] ?: 0L, it.value) }
        }
        return ResourceBudget.assess(id, snapshot(), artifacts, peers, reservations.keys.count { it != id }, admission = admission)
    }
    /**
     * The monitor is reentrant, so capacity runs inside it, and the check and the record cannot
     * interleave with another reservation. The remaining bytes per hash are stored only when
     * eligible.
     */
    @Synchronized private fun reserve(id: String): CapacityAssessment {
        val assessment = capacity(id)
        if (assessment.storageEligible && (assessment.memoryEligible || (emulatorOverride && id == "4B"))) {
            reservations[id] = packageSpecs(id).flatMap { item -> item.files.map { artifact -> artifact.sha256 to ArtifactDemand(artifact.sha256, artifact.bytes, File(dir(item.id), artifact.name).length(), File(dir(item.id), "${artifact.name}.part").length()).remaining } }.toMap().toMutableMap()
            persistReservations()
        }
        return assessment
    }
    @Synchronized fun releaseReservation(id: String) { reservations.remove(id); persistReservations() }
    /**
     * An id without a reservation is ignored, and negative values clamp to 0.
     */
    @Synchronized fun updateReservation(id: String, hash: String, remaining: Long) { reservations[id]?.set(hash, remaining.coerceAtLeast(0L)); persistReservations() }
    private fun persistReservations() = preferences.edit().putString("reservations", JSONObject(reservations.mapValues { JSONObject(it.value) }).toString()).apply()
    /**
     * The lock is held for the whole block. Mutex is not reentrant, so locking the same hash again
     * inside the block would suspend forever.
     */
    suspend fun <T> artifactLock(hash: String, block: suspend () -> T) = locks.getOrPut(hash) { Mutex() }.withLock { block() }

    /**
     * On refusal, storage is reported before memory and no work is enqueued. releaseReservation is
     * harmless when nothing was reserved.
     */
    fun start(id: String, wifi: Boolean) {
        val assessment = reserve(id)
        if (!assessment.storageEligible || (!assessment.memoryEligible && !(emulatorOverride && id == "4B"))) {
            releaseReservation(id)
            state(id, "failed", if (!assessment.storageEligible) "storage" else "memory")
            status.value = context.getString(if (!assessment.storageEligible) R.string.resource_storage_low else R.string.resource_memory_low)
            return
        }
        // wifi=true requires an unmetered network; otherwise any connection will do.
        val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
            .setInputData(workDataOf("model" to id))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(if (wifi) NetworkType.UNMETERED else NetworkType.CONNECTED).build())
            .build()
        // The request id is stored before enqueueing so that reconcileDownloads can look it up.
        // KEEP leaves any unfinished work of the same name in place.
        preferences.edit().putString("work-$id", request.id.toString()).apply()
        state(id, "waiting")
        WorkManager.getInstance(context)
            .enqueueUniqueWork("download-$id", ExistingWorkPolicy.KEEP, request)
    }
    /**
     * Partial files stay on disk, and the reservation is dropped.
     */
    fun pause(id: String) { WorkManager.getInstance(context).cancelUniqueWork("download-$id"); releaseReservation(id); state(id, "paused") }
    /**
     * Removes only this model's final, .part and .etag files, each under its hash lock. Markers
     * and E5 files remain.
     */
    suspend fun cancelAndClean(id: String) = withContext(Dispatchers.IO) {
        pause(id)
        spec(id).files.forEach { artifact -> artifactLock(artifact.sha256) {
            File(dir(id), artifact.name).delete(); File(dir(id), "${artifact.name}.part").delete(); File(dir(id), "${artifact.name}.etag").delete()
        } }
        state(id, "cancelled")
    }
    /**
     * dir runs first so the ownership list exists. All managed files in every revision are summed,
     * but only if at least one is a .gguf, .onnx or .part file. Markers and the list alone give 0.
     */
    fun releasableBytes(id: String): Long {
        dir(id)
        val files = managedFiles(id).filter { it.isFile }
        return files.takeIf {
            it.any { file -> file.name.endsWith(".gguf") || file.name.endsWith(".onnx") || file.name.endsWith(".part") }
        }?.sumOf { it.length() } ?: 0L
    }
    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        pause(id)
        // Deleting E5 pauses indexing and closes the embedding.
        if (id == "E5") (context.applicationContext as? PhovueApp)?.let { it.pauseIndex(); it.embedding.close() }
        // Deleting the active model stops inference and clears both the current flow and the
        // persisted key.
        if (current.value == id) { (context.applicationContext as? PhovueApp)?.pauseIndex(); (context.applicationContext as PhovueApp).run { inference.cancel(); inference.stop() }; current.value = null; preferences.edit().remove("active").apply() }
        state(id, "deleting")
        try {
            // Taking each artifact's lock waits for any transfer still writing it.
            spec(id).files.forEach { artifact -> artifactLock(artifact.sha256) { } }
            // false sorts before true, so the ownership list is removed last. A failure then
            // leaves it in place for a retry.
            managedFiles(id).sortedBy { it.name == "managed-files.json" }.forEach { file -> if (file.exists() && !file.delete()) throw IllegalStateException("Unable to remove a managed model artifact") }
            // Only empty revision folders are removed. The model root itself stays.
            modelRoot(id).listFiles()?.filter { it.isDirectory && it.listFiles()?.isEmpty() == true }?.forEach { it.delete() }
            state(id, "missing")
        } catch (failure: Exception) {
            Log.e("ModelManager", "Model deletion did not complete", failure)
            state(id, "failed")
            // The rethrow follows after state "failed" is recorded.
            throw failure
        }
    }

    suspend fun verify(id: String) = withContext(Dispatchers.IO) {
        // The marker is cleared first, so a failed or cancelled run leaves the model unverified.
        state(id, "verifying"); File(dir(id), "verified-${spec(id).revision}").delete()
        spec(id).files.forEach { artifact ->
            coroutineContext.ensureActive()
            val file = File(dir(id), artifact.name)
            require(file.length() == artifact.bytes) { "Artifact size does not match the pinned manifest" }
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(1_048_576)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The lowercase hex is compared exactly, so a manifest hash in uppercase would never
            // match.
            require(digest.digest().joinToString("") { "%02x".format(it) } == artifact.sha256) { "Artifact checksum does not match the pinned manifest" }
            // A GGUF file must begin with the four ASCII bytes "GGUF".
            if (artifact.name.endsWith(".gguf")) DataInputStream(file.inputStream()).use {
                val header = ByteArray(4)
                it.readFully(header)
                require(String(header, Charsets.US_ASCII) == "GGUF") { "Invalid GGUF artifact" }
            }
        }
        // Written only after every artifact passed. State returns to "pending" until activation.
        File(dir(id), "verified-${spec(id).revision}").writeText(spec(id).revision)
        state(id, "pending")
    }
    suspend fun activate(id: String) = runtimeLock.withLock {
        // Returns false without loading while the app reports it is releasing memory.
        if ((context.applicationContext as? PhovueApp)?.releasingMemory?.value == true) return@withLock false
        activateLocked(id)
    }
    private suspend fun activateLocked(id: String) = withContext(Dispatchers.IO) {
        state(id, "loading")
        try {
            (context.applicationContext as PhovueApp).run { inference.cancel(); inference.stop() }
            val admission = capacity(id)
            check(admission.storageEligible) { "Insufficient runtime disk headroom" }
            check(admission.memoryEligible || (emulatorOverride && id == "4B")) { "Runtime memory is below the model's conservative requirement" }
            // Unverified members of the package, E5 included, are verified before loading.
            packageSpecs(id).forEach { if (!verified(it.id)) verify(it.id) }
            // first throws if the spec lacks either an mmproj file or a non-mmproj file. That
            // lands in the failure branch.
            val llm = spec(id).files.first { !it.name.startsWith("mmproj") }; val mmproj = spec(id).files.first { it.name.startsWith("mmproj") }
            val application = context.applicationContext as PhovueApp
            // Uses a context of 2,304 for "2B" and 3,072 otherwise. The returned backend name goes
            // into the loaded marker.
            val activeBackend = application.inference.load(File(dir(id), llm.name).path, File(dir(id), mmproj.name).path, if (id == "2B") 2_304 else 3_072)
            loadedMarker(id).writeText("f174553e:$activeBackend:validated")
            application.engineBackend.value = activeBackend
            current.value = id; preferences.edit().putString("active", id).apply(); state(id, "active"); true
        } catch (cancelled: CancellationException) {
            (context.applicationContext as PhovueApp).inference.cancel()
            // Cancellation is rethrown without a state change, so the stored state stays
            // "loading".
            throw cancelled
        } catch (failure: Exception) {
            Log.e("ModelManager", "Model activation failed", failure)
            (context.applicationContext as PhovueApp).apply { pauseIndex(); message.value = getString(R.string.inference_stopped); indexStatus.value = message.value }
            // Capacity is reassessed for the reason. Storage wins over memory; otherwise the
            // reason is "load".
            state(id, "failed", if (!capacity(id).storageEligible) "storage" else if (!capacity(id).memoryEligible) "memory" else "load")
            // On an emulator override, the message falls back to the generic failure string
            // instead of memory-low.
            status.value = context.getString(if (!capacity(id).storageEligible) R.string.resource_storage_low else if (!capacity(id).memoryEligible && !emulatorOverride) R.string.resource_memory_low else R.string.state_failed)
            false
        }
    }
}
