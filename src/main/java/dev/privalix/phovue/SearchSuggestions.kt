/*
 * Keeps a short list of photo-search suggestions in a state flow and reloads it on the IO
 * dispatcher. In tag mode it reads stored tags. In basic mode it turns fixed scene prompts into
 * 768-value vectors through app.visual, caches them in a JSON file tied to the profile, and asks
 * the store for the best-matching media per prompt. A signature of profile, coverage and the media
 * set skips reloads when nothing changed. Results are discarded if permission, mode or profile
 * changed during the load.
 */
package dev.privalix.phovue

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SearchSuggestions(private val app: PhovueApp) {
    /**
     * Each key names the prompt's cached vector. Only the English text is passed to the vector
     * computation.
     */
    private val prompts = listOf(
        ScenePrompt("beach", "海边与沙滩", "Beach and seaside"),
        ScenePrompt("mountain", "山野风景", "Mountain scenery"),
        ScenePrompt("sunset", "日落时分", "Sunset scenes"),
        ScenePrompt("food", "餐桌上的美食", "Food on the table"),
        ScenePrompt("coffee", "咖啡与甜点", "Coffee and desserts"),
        ScenePrompt("cat", "猫咪", "Cats"),
        ScenePrompt("dog", "狗狗", "Dogs"),
        ScenePrompt("flowers", "花草植物", "Flowers and plants"),
        ScenePrompt("city", "城市建筑", "City buildings"),
        ScenePrompt("night", "城市夜景", "City at night"),
        ScenePrompt("people", "合影与聚会", "Group photos and gatherings"),
        ScenePrompt("children", "孩子的日常", "Children playing"),
        ScenePrompt("car", "汽车", "Cars"),
        ScenePrompt("travel", "旅途中的风景", "Travel scenery"),
        ScenePrompt("documents", "纸质文档", "Paper documents"),
        ScenePrompt("receipt", "购物小票", "Shopping receipts"),
        ScenePrompt("whiteboard", "会议白板", "Meeting whiteboards"),
        ScenePrompt("screen", "聊天截图", "Chat screenshots"),
        ScenePrompt("shop", "门店与柜台", "Shops and counters"),
        ScenePrompt("sport", "运动与健身", "Sports and exercise"),
        ScenePrompt("sea", "湖泊与河流", "Lakes and rivers"),
        ScenePrompt("snow", "雪景", "Snow scenery"),
        ScenePrompt("interior", "室内空间", "Room interiors"),
        ScenePrompt("ticket", "车票与登机牌", "Tickets and boarding passes")
    )
    val items = MutableStateFlow<List<SupportedPrompt>>(emptyList())
    val refreshing = MutableStateFlow(false)
    /**
     * A built signature always contains colons, so an empty value never matches and forces the
     * next load to run.
     */
    @Volatile private var signature = ""
    private var job: Job? = null

    fun invalidate() {
        signature = ""
        items.value = emptyList()
    }

    @Synchronized
    fun refresh() {
        if (!app.hasMediaPermission()) {
            items.value = emptyList()
            signature = ""
            return
        }
        // A refresh that arrives while a load is running is dropped, not queued.
        if (job?.isActive == true) return
        refreshing.value = true
        job = app.scope.launch(Dispatchers.IO) {
            try {
                loadSuggestions()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job still ends as cancelled. Any other error is
                // swallowed and leaves items unchanged.
                throw e
            } catch (_: Exception) {
            } finally {
                // Runs on success, error and cancellation alike.
                refreshing.value = false
            }
        }
    }

    private suspend fun loadSuggestions() {
        val basic = app.basicSearch.value
        val profile = if (basic) {
            app.visual.profile
        } else {
            // In tag mode with no current model, items are left as they are.
            app.models.current.value ?: return
        }
        val allowed = app.media.value
        // Example: ids 3 and 5, both modified 1, fold to (3 xor 1)+(5 xor 1) = 2+4 = 6, giving
        // "p:10:2:6" for profile p at coverage 10.
        val signature = "$profile:${app.store.coverage(profile)}:${allowed.size}:" +
            allowed.fold(0L) { value, media -> value + (media.id xor media.modified) }
        if (this.signature == signature) return

        if (!basic) {
            val stored = app.store.suggestionTags(profile)
            // Rechecked after the store read, because mode, model or permission may have changed
            // meanwhile.
            if (!app.hasMediaPermission() || app.basicSearch.value || profile != app.models.current.value) return
            // Keeps at most four tags whose media is still allowed, each with a fixed score of
            // 1.0.
            items.value = stored.filter { item -> allowed.any { it.id == item.second } }.take(4)
                .map { (tag, mediaId) -> SupportedPrompt(ScenePrompt("tag:$tag", tag, tag), mediaId, 1.0) }
            this.signature = signature
            return
        }

        // Prompt vectors are cached per profile; 768 finite values per prompt key.
        val cacheFile = File(app.noBackupFilesDir, "suggestion-concepts-v1.json")
        val cached = runCatching { JSONObject(cacheFile.readText()) }.getOrNull()
        val vectors = runCatching {
            // Any failed check or bad entry falls through to recomputation.
            check(cached?.optString("profile") == profile && cached!!.optInt("version") == 1)
            prompts.map { prompt ->
                val values = cached!!.getJSONArray(prompt.key)
                require(values.length() == 768)
                FloatArray(values.length()) { values.getDouble(it).toFloat() }
                    .also { vector -> require(vector.all { it.isFinite() }) }
            }
        }.getOrNull() ?: run {
            val coverage = app.store.coverage(profile)
            // Returns without setting the signature, so a later refresh tries again once indexing
            // is done.
            if (coverage == 0 || !app.basicSearch.value || app.indexing.value || app.indexStarting.value ||
                !app.visual.available()
            ) {
                return
            }
            val computed = app.visual.suggestionVectors(prompts.map { it.en })
            val replacement = JSONObject().put("version", 1).put("profile", profile)
            prompts.zip(computed).forEach { (prompt, vector) ->
                replacement.put(prompt.key, JSONArray(vector.toList()))
            }
            // The file is written in full and then renamed into place. A failed rename throws and
            // is swallowed by refresh.
            val temporary = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            temporary.writeText(replacement.toString())
            check(temporary.renameTo(cacheFile))
            computed
        }
        // Prompts with no evidence in the store are dropped.
        val supported = prompts.zip(vectors).mapNotNull { (prompt, vector) ->
            app.store.suggestionEvidence(profile, vector)?.let { (mediaId, score) -> SupportedPrompt(prompt, mediaId, score) }
        }
        // Same recheck as in tag mode, this time against the visual profile.
        if (!app.hasMediaPermission() || !app.basicSearch.value || profile != app.visual.profile) return
        items.value = SuggestionRanking.select(supported)
            .filter { item -> allowed.any { it.id == item.mediaId } }
        this.signature = signature
    }

}
