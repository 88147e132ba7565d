package dev.privalix.phovue

/**
 * Doubles single quotes so text fits inside an SQL literal.
 */
fun sqlQuote(s:String)="'"+s.replace("'","''")+"'"
/**
 * Complete means the checkpoint reaches the video duration (at least 1), or 1 otherwise. The job
 * must not be failed, and an analysis row must exist.
 */
fun Store.indexSummary(profile:String):IndexSummary{val r=sql("SELECT count(*) AS total, coalesce(sum(CASE WHEN\n        j.checkpoint >= CASE WHEN m.video=1 THEN max(m.duration,1) ELSE 1 END\n        AND j.state != 'failed'\n        AND EXISTS(SELECT 1 FROM analysis a WHERE a.media_id=m.id AND a.profile=${sqlQuote(profile)})\n        THEN 1 ELSE 0 END),0) AS completed\n        FROM media m LEFT JOIN jobs j ON j.media_id=m.id AND j.profile=${sqlQuote(profile)}\n        WHERE m.accessible=1").getJSONObject(0);return IndexSummary(r.getString("total").toInt(),r.getString("completed").toInt())}
