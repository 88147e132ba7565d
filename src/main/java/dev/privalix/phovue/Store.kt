/*
 * Persists the photo index in a native SQLite database: the media catalog, per-profile analysis
 * rows, a job queue with resume checkpoints, an FTS5 index, and text and visual embedding tables.
 * Media enters through sync, and enqueue creates pending jobs. pending hands out work, and save or
 * saveVisual store results and advance each job's checkpoint. embedMissing later fills text
 * vectors, which search fuses with lexical hits. Every statement runs through the synchronized sql
 * method, and multi-step writes are wrapped in BEGIN IMMEDIATE and COMMIT, rolling back and
 * rethrowing on any exception.
 */
package dev.privalix.phovue

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a single-quoted SQL literal by doubling embedded quotes, so it's becomes 'it''s'.
 */
fun sqlQuote(s:String)="'"+s.replace("'","''")+"'"
/**
 * The extension and the top-level function would both compile to a static sqlQuote(String) on the
 * same JVM class, so this one gets another JVM name.
 */
@JvmName("quoted") fun String.sqlQuote() = sqlQuote(this)
/**
 * Counts accessible media as total, and among them the ones whose job for the profile is complete.
 * A complete job has a checkpoint of at least the video duration (1 for photos and zero-length
 * videos), is not failed and has an analysis row. A 15000 ms video counts at checkpoint 15000 but
 * not at 14999. The LEFT JOIN keeps media without jobs in the total, and coalesce turns an empty
 * sum into 0.
 */
fun Store.indexSummary(profile:String):IndexSummary{val r=sql("SELECT count(*) AS total, coalesce(sum(CASE WHEN\n        j.checkpoint >= CASE WHEN m.video=1 THEN max(m.duration,1) ELSE 1 END\n        AND j.state != 'failed'\n        AND EXISTS(SELECT 1 FROM analysis a WHERE a.media_id=m.id AND a.profile=${sqlQuote(profile)})\n        THEN 1 ELSE 0 END),0) AS completed\n        FROM media m LEFT JOIN jobs j ON j.media_id=m.id AND j.profile=${sqlQuote(profile)}\n        WHERE m.accessible=1").getJSONObject(0);return IndexSummary(r.getString("total").toInt(),r.getString("completed").toInt())}

/**
 * Opens the database in the app's no-backup directory, then updates the schema and the profile
 * records during construction, so a built instance is ready for queries.
 */
class Store(context: Context, filename: String = "phovue.sqlite") {
    /**
     * Native handle from Native.database, passed back on every Native.sql call.
     */
    private val db: Long

    init {
        val path = context.noBackupFilesDir.resolve(filename).path
        db = Native.database(path)
        // Creates the base schema idempotently. foreign_keys=ON is what lets the ON DELETE CASCADE
        // clauses remove jobs, analysis and vectors when their parent rows go.
        sql(
            """
        PRAGMA journal_mode=WAL; PRAGMA foreign_keys=ON;
        CREATE TABLE IF NOT EXISTS media(id INTEGER PRIMARY KEY, uri TEXT NOT NULL, name TEXT NOT NULL, album TEXT NOT NULL, taken INTEGER, modified INTEGER, video INTEGER, duration INTEGER, width INTEGER, height INTEGER);
        CREATE TABLE IF NOT EXISTS analysis(id INTEGER PRIMARY KEY, media_id INTEGER REFERENCES media(id) ON DELETE CASCADE, profile TEXT, start INTEGER, end INTEGER, raw TEXT, text TEXT, elapsed INTEGER, UNIQUE(media_id,profile,start));
        CREATE VIRTUAL TABLE IF NOT EXISTS fulltext USING fts5(tokens, tokenize='unicode61');
        CREATE TABLE IF NOT EXISTS jobs(media_id INTEGER REFERENCES media(id) ON DELETE CASCADE, profile TEXT, state TEXT, checkpoint INTEGER DEFAULT 0, error TEXT DEFAULT '', retries INTEGER DEFAULT 0, PRIMARY KEY(media_id,profile));
        CREATE TABLE IF NOT EXISTS profiles(id TEXT PRIMARY KEY, revision TEXT, embedding_revision TEXT, prompt_version TEXT, preprocessing TEXT);
        CREATE TABLE IF NOT EXISTS vectors(id INTEGER PRIMARY KEY REFERENCES analysis(id) ON DELETE CASCADE, embedding BLOB NOT NULL);
        CREATE TABLE IF NOT EXISTS analysis_runtime(analysis_id INTEGER PRIMARY KEY, backend TEXT);
        CREATE TABLE IF NOT EXISTS index_timings(id INTEGER PRIMARY KEY,profile TEXT,backend TEXT,video INTEGER,elapsed INTEGER);
        PRAGMA user_version=1;
            """.trimIndent()
        )
        // Image embeddings live apart from the text vectors table, so clearing text vectors on an
        // embedding revision change leaves them alone.
        sql("CREATE TABLE IF NOT EXISTS visual_vectors(id INTEGER PRIMARY KEY REFERENCES analysis(id) ON DELETE CASCADE, embedding BLOB NOT NULL)")
        sql("CREATE TABLE IF NOT EXISTS index_selection(media_id INTEGER PRIMARY KEY)")
        migrateMetadata()
        migrateAlbums()
        // The current text-embedding revision from the bundled manifest, compared with each
        // profile's stored embedding_revision.
        val embeddingRevision = JSONObject(
            context.assets.open("embedding-manifest.json").bufferedReader().use { it.readText() }
        ).getString("revision")
        // Compares each remaining manifest's bundled revision with the one stored for that profile
        // name.
        for ((name, asset) in ModelCatalog.manifests.filter { it.first != "E5" && !it.first.startsWith("EG2") }) {
            val revision = JSONObject(context.assets.open(asset).bufferedReader().use { it.readText() }).getString("revision")
            val prior = sql("SELECT revision,embedding_revision FROM profiles WHERE id=${sqlQuote(name)}")
            // When a profile's model revision changed, its results are kept under an archived id
            // made of the name plus the first 12 characters of the old revision (P becomes P@
            // followed by those 12). Its jobs are deleted so that enqueue recreates them from
            // zero.
            if (prior.length() > 0 && prior.getJSONObject(0).getString("revision") != revision) {
                val archived = "$name@${prior.getJSONObject(0).getString("revision").take(12)}"
                // INSERT OR IGNORE keeps an existing archive row if the same revision was archived
                // before.
                sql("INSERT OR IGNORE INTO profiles SELECT ${sqlQuote(archived)},revision,embedding_revision,prompt_version,preprocessing FROM profiles WHERE id=${sqlQuote(name)}")
                // Moving analysis rows to the archived id hides older-model results from searches
                // under the current name.
                sql("UPDATE analysis SET profile=${sqlQuote(archived)} WHERE profile=${sqlQuote(name)}; DELETE FROM jobs WHERE profile=${sqlQuote(name)}")
            }
            // Any change in the embedding revision clears text vectors for every profile, so
            // embedMissing regenerates them; visual vectors stay.
            if (prior.length() > 0 && prior.getJSONObject(0).getString("embedding_revision") != embeddingRevision) sql("DELETE FROM vectors")
            sql("INSERT OR REPLACE INTO profiles VALUES(${sqlQuote(name)},${sqlQuote(revision)},${sqlQuote(embeddingRevision)},'visual-json-v1','long-edge-640;video-window-15000ms')")
        }
    }

    /**
     * All database access goes through here. Because this method and synchronized callers such as
     * sync share the instance monitor, a running transaction holds it throughout, and statements
     * from other threads wait instead of interleaving. One string may hold several
     * semicolon-separated statements, and the result is parsed as a JSON array of row objects.
     */
    @Synchronized
    fun sql(s: String) = JSONArray(Native.sql(db, s))

    /**
     * Reconciles the stored catalog with a fresh media list in one transaction. Stored rows
     * missing from the list are either marked inaccessible (preserveUnavailable) or deleted with
     * their fulltext entries. contentChanges limits which modified-time changes discard analysis,
     * and null means any change does.
     */
    @Synchronized
    fun sync(media: List<Media>, contentChanges: Set<Long>? = null, preserveUnavailable: Boolean = false) {
        // Read before the transaction and including inaccessible rows, so an item that comes back
        // is compared against its stored values.
        val previous = media(true).associateBy { it.id }
        sql("BEGIN IMMEDIATE")
        val writes = StringBuilder()
        try {
            // An empty list becomes IN (-1), so NOT IN matches every row, and with
            // preserveUnavailable false an empty list deletes the whole catalog.
            val ids = media.joinToString(",") { it.id.toString() }.ifEmpty { "-1" }
            if (preserveUnavailable) sql("UPDATE media SET accessible=0 WHERE id NOT IN ($ids)")
            else sql("DELETE FROM fulltext WHERE rowid IN (SELECT a.id FROM analysis a JOIN media m ON m.id=a.media_id WHERE m.id NOT IN ($ids)); DELETE FROM media WHERE id NOT IN ($ids)")
            // Restores the flag for items that reappear, since the per-item upsert below skips
            // unchanged rows.
            sql("UPDATE media SET accessible=1 WHERE id IN ($ids) AND accessible<>1")
            media.forEach {
                val old = previous[it.id]
                // Unchanged rows need no write.
                if (old == it) return@forEach
                // A changed modified time drops the item's fulltext rows, analysis and jobs, so
                // enqueue starts it over. With contentChanges given, only listed ids count: a
                // change on id 7 with contentChanges={3} keeps its analysis. New items (old null)
                // skip this step.
                if (old != null && old.modified != it.modified && (contentChanges == null || it.id in contentChanges)) sql("DELETE FROM fulltext WHERE rowid IN (SELECT id FROM analysis WHERE media_id=${it.id}); DELETE FROM analysis WHERE media_id=${it.id}; DELETE FROM jobs WHERE media_id=${it.id}")
                val mime = it.mime?.let(::sqlQuote) ?: "NULL"
                // Upserts are collected and sent as one batch after the loop; the conflict branch
                // rewrites every column and forces accessible=1.
                writes.append(
                    "INSERT INTO media(id,uri,name,album,taken,modified,video,duration,width,height,accessible,mime,file_bytes,generation,date_source,bucket_id,added_at) VALUES(${it.id},${sqlQuote(it.uri)},${sqlQuote(it.name)},${sqlQuote(it.album)},${it.date},${it.modified},${if (it.video) 1 else 0},${it.duration},${it.width},${it.height},1,${mime},${it.bytes ?: "NULL"},${it.generation ?: "NULL"},${sqlQuote(it.dateSource)},${it.bucketId?.let(::sqlQuote) ?: "NULL"},${it.addedAt ?: "NULL"})"
                            + " ON CONFLICT(id) DO UPDATE SET uri=excluded.uri,name=excluded.name,album=excluded.album,taken=excluded.taken,modified=excluded.modified,video=excluded.video,duration=excluded.duration,width=excluded.width,height=excluded.height,accessible=1,mime=excluded.mime,file_bytes=excluded.file_bytes,generation=excluded.generation,date_source=excluded.date_source,bucket_id=excluded.bucket_id,added_at=excluded.added_at;"
                )
            }
            if (writes.isNotEmpty()) sql(writes.toString())
            sql("COMMIT")
        } catch (e: Exception) {
            // Any failure undoes the whole sync, including deletes already issued, and the
            // exception still reaches the caller.
            sql("ROLLBACK")
            throw e
        }
    }

    /**
     * Maps one row object to Media, parsing each column from its string form. Nullable columns
     * become null through isNull, and a missing date_source falls back to media_store_taken.
     */
    private fun media(it: JSONObject) = Media(
        it.getString("id").toLong(), it.getString("uri"), it.getString("name"), it.getString("album"),
        it.getString("taken").toLong(), it.getString("modified").toLong(), it.getString("video") == "1",
        it.getString("duration").toLong(), it.getString("width").toInt(), it.getString("height").toInt(),
        if (it.isNull("mime")) null else it.getString("mime"),
        if (it.isNull("file_bytes")) null else it.getString("file_bytes").toLong(),
        if (it.isNull("generation")) null else it.getString("generation").toLong(),
        it.optString("date_source", "media_store_taken"),
        if (it.isNull("bucket_id")) null else it.getString("bucket_id"),
        if (it.isNull("added_at")) null else it.getString("added_at").toLong()
    )

    /**
     * Returns accessible items only by default, newest taken first; sync passes true to compare
     * against every stored row.
     */
    fun media(includeUnavailable: Boolean = false): List<Media> = sql("SELECT * FROM media ${if (includeUnavailable) "" else "WHERE accessible=1"} ORDER BY taken DESC").let { a -> List(a.length()) { media(a.getJSONObject(it)) } }

    /**
     * Deletes the given media in one transaction, 200 ids per statement batch. fulltext and
     * index_selection rows are deleted explicitly because neither references media, while
     * analysis, jobs and vector rows follow through cascade. An empty set commits an empty
     * transaction.
     */
    @Synchronized
    fun removeMedia(ids: Set<Long>) {
        sql("BEGIN IMMEDIATE"); try {
            ids.chunked(200).forEach { chunk ->
                val values = chunk.joinToString(",")
                sql("DELETE FROM fulltext WHERE rowid IN (SELECT id FROM analysis WHERE media_id IN ($values)); DELETE FROM index_selection WHERE media_id IN ($values); DELETE FROM media WHERE id IN ($values)")
            }
            sql("COMMIT")
        } catch (e: Exception) {
            sql("ROLLBACK"); throw e
        }
    }

    /**
     * Replaces the whole selection in one transaction, inserting 200 ids per multi-row INSERT;
     * null and an empty set both leave the table empty.
     */
    @Synchronized
    fun saveSelection(ids: Set<Long>?) {
        sql("BEGIN IMMEDIATE");try{sql("DELETE FROM index_selection");ids?.chunked(200)?.forEach{sql("INSERT INTO index_selection(media_id) VALUES ${it.joinToString(","){id->"($id)"}}")};sql("COMMIT")}catch(e:Exception){sql("ROLLBACK");throw e}
    }
    /**
     * An empty table yields an empty set, which is also what saveSelection(null) leaves.
     */
    fun selection() = sql("SELECT media_id FROM index_selection").let { a -> List(a.length()) { a.getJSONObject(it).getString("media_id").toLong() }.toSet() }
    fun enqueue(profile: String) {
        // Adds a pending job for every media row, accessible or not. INSERT OR IGNORE on the
        // (media_id, profile) key leaves existing jobs and their checkpoints untouched, so
        // repeated calls only add new media.
        sql("INSERT OR IGNORE INTO jobs(media_id,profile,state) SELECT id,${sqlQuote(profile)},'pending' FROM media")
    }
    /**
     * Resets the listed jobs to pending with checkpoint 0, so work restarts from the beginning; an
     * empty set does nothing rather than build IN ().
     */
    fun requeue(profile: String, ids: Set<Long>) = ids.isEmpty().let { if (!it) sql("UPDATE jobs SET state='pending',checkpoint=0,error='' WHERE profile=${sqlQuote(profile)} AND media_id IN (${ids.joinToString(",")})") }
    /**
     * Returns up to 256 accessible items, newest first, whose job is pending or running, each with
     * its checkpoint so a partly processed video resumes there. Jobs still marked running are
     * handed out again. An empty ids set becomes IN (-1) and returns nothing, while null applies
     * no scope.
     */
    fun pending(profile: String, ids: Set<Long>? = null): List<Pair<Media, Long>> {
        val scope = if (ids != null) "AND m.id IN (${ids.joinToString(",").ifEmpty { "-1" }})" else ""
        val a = sql("SELECT m.*,j.checkpoint FROM media m JOIN jobs j ON m.id=j.media_id WHERE j.profile=${sqlQuote(profile)} AND m.accessible=1 AND j.state IN ('pending','running') $scope ORDER BY m.taken DESC LIMIT 256")
        return List(a.length()) { val o = a.getJSONObject(it); media(o) to o.getString("checkpoint").toLong() }
    }

    fun state(id: Long, profile: String, state: String, error: String = "") {
        sql("UPDATE jobs SET state=${sqlQuote(state)},error=${sqlQuote(error)} WHERE media_id=$id AND profile=${sqlQuote(profile)}")
    }

    /**
     * Stores and indexes one text analysis window in a single transaction. raw must have caption
     * and ocr_text strings and a tags array, or the call throws before anything is written. The
     * searchable text joins caption, OCR, scene_type (empty when absent) and tags.
     */
    @Synchronized
    fun save(
        m: Media, profile: String, start: Long, end: Long, raw: String, elapsed: Long, signature: String? = null,
        backend: String = "CPU"
    ) {
        val json = JSONObject(raw)
        require(
            json.get("caption") is String &&
                    json.get("ocr_text") is String &&
                    json.get("tags") is JSONArray
        )
        val text = listOf(
            json.getString("caption"), json.getString("ocr_text"),
            json.optString("scene_type"), json.getJSONArray("tags").join(" ")
        ).joinToString(" ")
        sql("BEGIN IMMEDIATE")
        try {
            // Upsert on (media_id, profile, start), so re-running a window replaces its result but
            // keeps the same row id.
            sql(
                "INSERT INTO analysis(media_id,profile,start,end,raw,text,elapsed) VALUES(${m.id}," +
                        "${sqlQuote(profile)},$start,$end,${sqlQuote(raw)},${sqlQuote(text)},$elapsed) " +
                        "ON CONFLICT(media_id,profile,start) DO UPDATE SET end=excluded.end," +
                        "raw=excluded.raw,text=excluded.text,elapsed=excluded.elapsed"
            )
            // Without a signature, any earlier signature columns on the row stay as they were.
            if (signature != null) sql("UPDATE analysis SET source_signature=${sqlQuote(signature)},source_freshness='verified' WHERE media_id=${m.id} AND profile=${sqlQuote(profile)} AND start=$start")
            // The id is read back by key because an upsert that took the conflict branch keeps the
            // existing id.
            val row = sql("SELECT id FROM analysis WHERE media_id=${m.id} AND profile=${sqlQuote(profile)} AND start=$start")
            val id = row.getJSONObject(0).getString("id")
            sql("INSERT OR REPLACE INTO analysis_runtime(analysis_id,backend) VALUES($id,${sqlQuote(InferencePolicy.timingBackend(backend))})")
            // The old text vector embedded the previous text, so it is deleted and embedMissing
            // fills it later. fulltext gets the normalized tokens, the checkpoint moves to end,
            // and COMMIT closes the transaction in the same batch.
            sql("DELETE FROM vectors WHERE id=$id; DELETE FROM fulltext WHERE rowid=$id; INSERT INTO fulltext(rowid,tokens) VALUES($id,${sqlQuote(SearchText.index(text))}); UPDATE jobs SET checkpoint=$end WHERE media_id=${m.id} AND profile=${sqlQuote(profile)}; COMMIT")
        } catch (e: Exception) {
            // Rollback also discards the analysis upsert, so the checkpoint never moves past an
            // unsaved window.
            sql("ROLLBACK"); throw e
        }
    }

    /**
     * Stores a 768-value finite image embedding for one window, sent to vec_f32 as a bracketed
     * text list. A placeholder analysis row with empty raw and text is created if needed; on
     * conflict only end changes, so a caption result at the same start is kept.
     */
    @Synchronized
    fun saveVisual(m: Media, profile: String, start: Long, end: Long, vector: FloatArray) {
        require(vector.size == 768 && vector.all { it.isFinite() })
        val value = sqlQuote(vector.joinToString(",", "[", "]"))
        sql("BEGIN IMMEDIATE")
        try {
            sql("INSERT INTO analysis(media_id,profile,start,end,raw,text,elapsed) VALUES(${m.id},${sqlQuote(profile)},$start,$end,'{}','',0) ON CONFLICT(media_id,profile,start) DO UPDATE SET end=excluded.end")
            // INSERT ... SELECT resolves the analysis id by key within the statement, and OR
            // REPLACE overwrites the window's earlier vector.
            sql("INSERT OR REPLACE INTO visual_vectors(id,embedding) SELECT id,vec_f32($value) FROM analysis WHERE media_id=${m.id} AND profile=${sqlQuote(profile)} AND start=$start")
            sql("UPDATE jobs SET checkpoint=$end WHERE media_id=${m.id} AND profile=${sqlQuote(profile)}; COMMIT")
        } catch (e: Exception) {
            sql("ROLLBACK"); throw e
        }
    }

    /**
     * Collects tags from the profile's 500 most recently taken analysis rows; raw values that fail
     * to parse or lack a tags array are skipped.
     */
    fun suggestionTags(profile: String): List<Pair<String, Long>> {
        val rows = sql("SELECT a.raw,a.media_id FROM analysis a JOIN media m ON m.id=a.media_id WHERE m.accessible=1 AND a.profile=${sqlQuote(profile)} ORDER BY m.taken DESC LIMIT 500")
        val tags = linkedMapOf<String, MutableSet<Long>>()
        for (row in 0 until rows.length()) {
            val item = rows.getJSONObject(row)
            val json = runCatching { JSONObject(item.getString("raw")).optJSONArray("tags") }.getOrNull() ?: continue
            for (index in 0 until json.length()) {
                val tag = json.optString(index).trim()
                // Keeps tags of 2 to 40 characters that contain a letter and no slash or
                // backslash. Keys are case-sensitive, so Beach and beach count separately.
                if (tag.length in 2..40 && tag.any(Char::isLetter) && "/" !in tag && "\\" !in tag) tags.getOrPut(tag) { mutableSetOf() }.add(item.getString("media_id").toLong())
            }
        }
        // Sorts by how many distinct media carry each tag, then alphabetically. The id paired with
        // a tag is the first one added, which is the most recently taken, because rows arrive
        // newest first and the sets keep insertion order.
        return tags.entries.sortedWith(compareByDescending<Map.Entry<String, Set<Long>>> { it.value.size }.thenBy(Map.Entry<String, Set<Long>>::key)).map { it.key to it.value.first() }
    }

    /**
     * Finds the closest accessible photo among the profile's visual vectors and returns its id and
     * cosine similarity (1 minus distance, so the same direction gives 1.0), or null if there is
     * none.
     */
    fun suggestionEvidence(profile: String, vector: FloatArray): Pair<Long, Double>? {
        require(vector.size == 768 && vector.all { it.isFinite() })
        val value = sqlQuote(vector.joinToString(",", "[", "]"))
        val rows = sql("SELECT a.media_id,1-vec_distance_cosine(v.embedding,vec_f32($value)) AS similarity FROM visual_vectors v JOIN analysis a ON a.id=v.id JOIN media m ON m.id=a.media_id WHERE m.accessible=1 AND m.video=0 AND a.profile=${sqlQuote(profile)} ORDER BY similarity DESC LIMIT 1")
        if (rows.length() == 0) return null
        val row = rows.getJSONObject(0)
        return row.getString("media_id").toLong() to row.getString("similarity").toDouble()
    }

    /**
     * Ranks the profile's visual vectors by cosine distance under the same filters as search.
     * Capture time prefers media_metadata.captured_at_ms over taken; from is inclusive and until
     * exclusive.
     */
    fun searchVisual(query: Query, profile: String, vector: FloatArray): List<Hit> {
        require(vector.size == 768 && vector.all { it.isFinite() })
        val predicates = mutableListOf("m.accessible=1")
        query.from?.let { predicates.add("COALESCE(md.captured_at_ms,m.taken) >= $it") }
        query.until?.let { predicates.add("COALESCE(md.captured_at_ms,m.taken) < $it") }
        query.video?.let { predicates.add("m.video=${if (it) 1 else 0}") }
        predicates.addAll(query.metadata.predicates())
        val filters = predicates.joinToString(" AND ")
        val value = sqlQuote(vector.joinToString(",", "[", "]"))
        val rows = sql("SELECT m.*,a.start,a.end FROM visual_vectors v JOIN analysis a ON a.id=v.id JOIN media m ON m.id=a.media_id LEFT JOIN media_metadata md ON md.media_id=m.id WHERE a.profile=${sqlQuote(profile)} AND $filters ORDER BY vec_distance_cosine(v.embedding,vec_f32($value)) LIMIT 50")
        // The limit of 50 counts windows, so keeping each item's closest window can return fewer
        // than 50 hits, all with empty text.
        return List(rows.length()) { val item = rows.getJSONObject(it); Hit(media(item), "", item.getString("start").toLong(), item.getString("end").toLong(), profile) }.distinctBy { it.media.id }
    }

    /**
     * Counts ids from the set whose job meets the indexSummary completion rule except the
     * analysis-row check. All completed ids are fetched, and membership is tested in Kotlin.
     */
    fun completedInSelection(profile: String, ids: Set<Long>) = sql("SELECT m.id FROM media m JOIN jobs j ON m.id=j.media_id WHERE m.accessible=1 AND j.profile=${sqlQuote(profile)} AND j.checkpoint>=CASE WHEN m.video=1 THEN max(m.duration,1) ELSE 1 END AND j.state!='failed'").let { rows -> (0 until rows.length()).count { rows.getJSONObject(it).getString("id").toLong() in ids } }

    // Number of accessible media items with at least one analysis row for the profile.
    fun coverage(profile: String): Int =
        sql("SELECT count(DISTINCT a.media_id) AS n FROM analysis a JOIN media m ON m.id=a.media_id WHERE m.accessible=1 AND a.profile=${sqlQuote(profile)}")
            .getJSONObject(0).getString("n").toInt()

    /**
     * Blank text lists filtered media newest first, up to 200, unranked. Any other text runs an
     * FTS5 bm25 match and, when the embedding is available, a cosine search over text vectors,
     * then merges both by reciprocal rank fusion.
     */
    fun search(query: Query, profile: String, embedding: Embedding? = null): List<Hit> {
        val predicates = mutableListOf("m.accessible=1")
        query.from?.let { predicates.add("COALESCE(md.captured_at_ms,m.taken) >= $it") }
        query.until?.let { predicates.add("COALESCE(md.captured_at_ms,m.taken) < $it") }
        query.video?.let { predicates.add("m.video=${if (it) 1 else 0}") }
        predicates.addAll(query.metadata.predicates())
        val filters = predicates.joinToString(" AND ")
        if (query.text.isBlank()) {
            val rows = sql("SELECT m.* FROM media m LEFT JOIN media_metadata md ON md.media_id=m.id WHERE $filters ORDER BY taken DESC LIMIT 200")
            return List(rows.length()) { Hit(media(rows.getJSONObject(it))) }
        }
        val match = SearchText.fts(query.text)
        // Text with no letter, digit or Han character, such as pure punctuation, yields no tokens
        // and returns nothing.
        if (match.isBlank()) return emptyList()
        // bm25 is lower for better matches, so ascending rank puts the best first.
        val rows = sql("SELECT m.*,a.text,a.start,a.end,a.profile,bm25(fulltext) AS rank FROM fulltext JOIN analysis a ON fulltext.rowid=a.id JOIN media m ON m.id=a.media_id LEFT JOIN media_metadata md ON md.media_id=m.id WHERE fulltext MATCH ${sqlQuote(match)} AND a.profile=${sqlQuote(profile)} AND $filters ORDER BY rank LIMIT 50")
        val lexical = List(rows.length()) { val r = rows.getJSONObject(it); Hit(media(r), r.getString("text"), r.getString("start").toLong(), r.getString("end").toLong(), r.getString("profile")) }
        val semantic = if (embedding?.available() == true) {
            val vector = embedding.vector(query.text, true).joinToString(",", "[", "]")
            val a = sql("SELECT m.*,a.text,a.start,a.end,a.profile,vec_distance_cosine(vec_f32(v.embedding),vec_f32(${sqlQuote(vector)})) AS distance FROM vectors v JOIN analysis a ON a.id=v.id JOIN media m ON m.id=a.media_id LEFT JOIN media_metadata md ON md.media_id=m.id WHERE a.profile=${sqlQuote(profile)} AND $filters ORDER BY CAST(distance AS REAL) LIMIT 50")
            List(a.length()) { val r = a.getJSONObject(it); Hit(media(r), r.getString("text"), r.getString("start").toLong(), r.getString("end").toLong(), r.getString("profile")) }
        } else emptyList()
        // An item at position i scores 1/(61+i) per list: first in both lists gives 2/61 ≈ 0.0328
        // and first in one gives 1/61 ≈ 0.0164, so agreement lifts it.
        val scores = SearchText.fuse(lexical.map { it.media.id }, semantic.map { it.media.id })
        // distinctBy keeps the lexical hit when both lists hold an item, and the stable sort keeps
        // the concatenated order among equal scores.
        return (lexical + semantic).distinctBy { it.media.id }.sortedByDescending { scores[it.media.id] }
    }

    /**
     * Fills missing text vectors, oldest analysis ids first, with limit clamped to 1..32 (0 runs
     * one, 100 runs 32). The method is not synchronized as a whole, so the insert repeats the text
     * check, and a vector computed from text that save replaced meanwhile is not stored.
     */
    fun embedMissing(embedding: Embedding, profile: String, limit: Int = 8) {
        val a = sql("SELECT a.id,a.text FROM analysis a LEFT JOIN vectors v ON v.id=a.id WHERE a.profile=${sqlQuote(profile)} AND v.id IS NULL ORDER BY a.id LIMIT ${limit.coerceIn(1, 32)}")
        for (i in 0 until a.length()) {
            val r = a.getJSONObject(i)
            val text = r.getString("text")
            val vector = embedding.vector(text, false).joinToString(",", "[", "]")
            sql("INSERT OR REPLACE INTO vectors(id,embedding) SELECT id,vec_f32(${sqlQuote(vector)}) FROM analysis WHERE id=${r.getString("id")} AND text=${sqlQuote(text)}")
        }
    }

    /**
     * Pretty-prints every analysis row of one media item across all profiles, indented by 2.
     */
    fun details(id: Long) = sql("SELECT profile,start,end,raw,elapsed FROM analysis WHERE media_id=$id ORDER BY profile,start").toString(2)
    /**
     * Only failed jobs return to pending, and unlike requeue their checkpoint stays.
     */
    fun retry(profile: String) {
        sql("UPDATE jobs SET state='pending',error='' WHERE profile=${sqlQuote(profile)} AND state='failed'")
    }

    /**
     * The LEFT JOIN keeps analysis rows whose profile has no record, with null revision fields.
     */
    fun export() = sql("SELECT a.profile,p.revision,p.embedding_revision,p.prompt_version,p.preprocessing,a.start,a.end,a.raw,a.elapsed FROM analysis a LEFT JOIN profiles p ON p.id=a.profile ORDER BY a.id").toString(2)
}
