/*
 * Builds one media item's category selection from its stored analysis text plus override rows,
 * then sets open to true.
 */
package dev.privalix.phovue

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCorrectSmartSelection(
    app: PhovueApp,
    media: Media,
    selected: MutableState<Set<String>>,
    open: MutableState<Boolean>,
) {
    selected.value = withContext(Dispatchers.IO) {
        // Uses profile "4B" when no current model is set, reading this media's analysis rows.
        val rows = app.store.sql("SELECT text FROM analysis WHERE media_id=${media.id} AND profile=${sqlQuote(app.models.current.value ?: "4B")}")
        // Texts from every matching row are joined with spaces and classified as one string.
        val auto = SceneCategory.classifyAll(
            (0 until rows.length())
                .joinToString(" ") { rows.getJSONObject(it).getString("text") }
        ).toMutableSet()
        // Stored manual overrides win over the automatic classification.
        val old = app.store.sql("SELECT category,included FROM smart_album_overrides WHERE media_id=${media.id}")
        for (i in 0 until old.length()) {
            val row = old.getJSONObject(i)
            // An included value of "1" adds the category; any other value removes it.
            if (row.getString("included") == "1") auto.add(row.getString("category"))
            else auto.remove(row.getString("category"))
        }
        auto
    }
    open.value = true
}
