/*
 * Extension functions on Store that keep user-made albums, per-media smart-category overrides,
 * place labels and a mapping from source URIs to internal media ids. migrateAlbums must run first,
 * since every other function assumes its tables exist. sql results come back as JSON arrays whose
 * column values are read as strings and parsed. Multi-statement writes lock the Store, open BEGIN
 * IMMEDIATE, and roll back and rethrow on any exception.
 */
package dev.privalix.phovue

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException

fun Store.migrateAlbums(){sql("CREATE TABLE IF NOT EXISTS local_albums(id TEXT PRIMARY KEY,name TEXT NOT NULL COLLATE NOCASE UNIQUE,created_at INTEGER NOT NULL);\n        CREATE TABLE IF NOT EXISTS local_album_members(album_id TEXT REFERENCES local_albums(id) ON DELETE CASCADE,media_id INTEGER REFERENCES media(id) ON DELETE CASCADE,added_at INTEGER NOT NULL,PRIMARY KEY(album_id,media_id));\n        CREATE TABLE IF NOT EXISTS smart_album_overrides(media_id INTEGER REFERENCES media(id) ON DELETE CASCADE,category TEXT NOT NULL,included INTEGER NOT NULL,PRIMARY KEY(media_id,category));\n        CREATE TABLE IF NOT EXISTS user_annotations(media_id INTEGER PRIMARY KEY REFERENCES media(id) ON DELETE CASCADE,place_label TEXT);\n        CREATE TABLE IF NOT EXISTS media_sources(source_uri TEXT PRIMARY KEY,internal_id INTEGER NOT NULL,native_id INTEGER,volume TEXT);\n        CREATE INDEX IF NOT EXISTS media_sources_identity ON media_sources(internal_id);")}
/**
 * The LEFT JOINs keep empty albums, and the accessible=1 test sits in the join condition, so count
 * covers only accessible media and an album with none reports 0; newest albums come first.
 */
fun Store.localAlbums():List<LocalAlbum>{val rows=sql("SELECT a.id,a.name,count(m.id) AS count FROM local_albums a LEFT JOIN local_album_members am ON am.album_id=a.id LEFT JOIN media m ON m.id=am.media_id AND m.accessible=1 GROUP BY a.id ORDER BY a.created_at DESC");return List(rows.length()){rows.getJSONObject(it).let{r->LocalAlbum(r.getString("id"),r.getString("name"),r.getString("count").toInt())}}}
/**
 * Validation sees the untrimmed name, so padding can push a name past 80 characters even if the
 * trimmed name fits; the NOCASE UNIQUE column rejects a name that matches an existing one apart
 * from case.
 */
fun Store.createAlbum(name:String):String{require(name.isNotBlank()&&name.length<=80){"Invalid album name"};val id=UUID.randomUUID().toString();sql("INSERT INTO local_albums VALUES(${id.sqlQuote()},${name.trim().sqlQuote()},${System.currentTimeMillis()})");return id}
fun Store.renameAlbum(id:String,name:String){require(name.isNotBlank()&&name.length<=80){"Invalid album name"};sql("UPDATE local_albums SET name=${name.trim().sqlQuote()} WHERE id=${id.sqlQuote()}")}
/**
 * Member rows reference the album with ON DELETE CASCADE.
 */
fun Store.deleteAlbum(id:String){sql("DELETE FROM local_albums WHERE id=${id.sqlQuote()}")}
/**
 * Members are matched by id against media(), so an id with no entry there is dropped from the
 * result.
 */
fun Store.albumMembers(id:String):List<Media>{val rows=sql("SELECT media_id FROM local_album_members WHERE album_id=${id.sqlQuote()} ORDER BY added_at");val wanted=List(rows.length()){rows.getJSONObject(it).getString("media_id").toLong()}.toSet();return media().filter{it.id in wanted}}
/**
 * INSERT OR IGNORE keeps the first added_at of an existing member, and all inserts commit
 * together.
 */
fun Store.addAlbumMembers(id:String,ids:Set<Long>){synchronized(this){sql("BEGIN IMMEDIATE");try{ids.forEach{sql("INSERT OR IGNORE INTO local_album_members VALUES(${id.sqlQuote()},$it,${System.currentTimeMillis()})")};sql("COMMIT")}catch(t:Exception){sql("ROLLBACK");throw t}}}
/**
 * An empty set sends no statement.
 */
fun Store.removeAlbumMembers(id:String,ids:Set<Long>){if(ids.isNotEmpty())sql("DELETE FROM local_album_members WHERE album_id=${id.sqlQuote()} AND media_id IN (${ids.joinToString(",")})")}
/**
 * Writes a row for every known category, with included 0 for unselected ones, so the whole
 * override set for the media is replaced.
 */
fun Store.setSmartCategories(media:Long,selected:Set<String>){synchronized(this){sql("BEGIN IMMEDIATE");try{SceneCategory.names.forEach{sql("INSERT OR REPLACE INTO smart_album_overrides VALUES($media,${it.sqlQuote()},${if(it in selected)1 else 0})")};sql("COMMIT")}catch(t:Exception){sql("ROLLBACK");throw t}}}
/**
 * A known URI returns its stored id. Otherwise nativeId is reused if it names an external
 * primary-volume media row or is unused in both tables; if not, the id is one past the highest in
 * either, e.g. a max media id of 40 and a max internal_id of 42 give 43.
 */
@Throws(JSONException::class) fun Store.mediaIdentity(sourceUri:String,nativeId:Long,volume:String):Long{synchronized(this){val existing=sql("SELECT internal_id FROM media_sources WHERE source_uri=${sourceUri.sqlQuote()}");if(existing.length()>0)return existing.getJSONObject(0).getString("internal_id").toLong();val primary=if(volume=="external_primary")sql("SELECT id FROM media WHERE id=$nativeId AND uri LIKE 'content://media/external/%'") else JSONArray(); val collision=sql("SELECT id FROM media WHERE id=$nativeId UNION SELECT internal_id FROM media_sources WHERE internal_id=$nativeId");val internal=if(primary.length()>0||collision.length()==0)nativeId else sql("SELECT max(value)+1 AS next FROM (SELECT coalesce(max(id),0) AS value FROM media UNION ALL SELECT coalesce(max(internal_id),0) AS value FROM media_sources)").getJSONObject(0).getString("next").toLong();sql("INSERT INTO media_sources VALUES(${sourceUri.sqlQuote()},$internal,$nativeId,${volume.sqlQuote()})");return internal}}
/**
 * Length is checked before trimming; the label is stored and also copied into media_metadata with
 * a user: timestamp revision.
 */
fun Store.setPlaceLabel(media:Long,label:String){synchronized(this){require(label.length<=120);sql("INSERT OR REPLACE INTO user_annotations VALUES($media,${label.trim().sqlQuote()}); UPDATE media_metadata SET user_place_label=${label.trim().sqlQuote()},metadata_revision=${(""+"user:"+System.currentTimeMillis()).sqlQuote()} WHERE media_id=$media")}}
@Throws(JSONException::class) fun Store.mediaIdentities():Map<String,Long> = sql("SELECT source_uri,internal_id FROM media_sources").let{a-> buildMap{for(i in 0 until a.length()){val o=a.getJSONObject(i);put(o.getString("source_uri"),o.getString("internal_id").toLong())}}}
