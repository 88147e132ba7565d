/*
 * Normalizes text into distinct tokens and formats them for the full-text index, for OR-joined
 * FTS5 queries and for rank fusion.
 */
package dev.privalix.phovue

object SearchText {
    fun normalize(s:String):String = java.text.Normalizer.normalize(s,java.text.Normalizer.Form.NFKC).lowercase()
    /**
     * Each Han character is its own token, while other letters and digits group into runs, so
     * "北京bus 42" gives 北, 京, bus and 42.
     */
    fun tokens(s:String):List<String> = Regex("[\\p{IsHan}]|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+",RegexOption.IGNORE_CASE).findAll(normalize(s)).map{it.value}.toList().distinct()
    fun fts(s:String):String = tokens(s).joinToString(" OR "){"\""+it.replace("\"","\"\"")+"\""}
    fun index(s:String):String = tokens(s).joinToString(" ")
    // Reciprocal rank fusion with k = 60
    fun fuse(vararg lists:List<Long>):Map<Long,Double>{ val m=LinkedHashMap<Long,Double>(); lists.forEach{l-> l.distinct().forEachIndexed{i,id-> m[id]=(m[id]?:0.0)+1.0/(60+i+1)}}; return m }
}
