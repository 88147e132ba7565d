/*
 * Decides whether a resumed download must restart from zero, and throws when the status or
 * Content-Range disagrees with the requested offset and pinned size.
 */
package dev.privalix.phovue

/** HTTP contract for one pinned, range-resumable immutable artifact download. */
internal object DownloadResume {
    fun shouldRestart(offset: Long, status: Int, contentRange: String?, expectedSize: Long): Boolean {
        require(offset >= 0 && expectedSize > 0) { "Invalid artifact range" }
        require(status == 200 || status == 206) { "Unexpected download response: HTTP $status" }
        // A 200 at offset 0 is a full body and needs no restart.
        if (offset > 0 && status == 200) return true // Server ignored the range; restart from zero.
        if (status == 206) {
            val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(contentRange.orEmpty())
                ?: throw IllegalArgumentException("Missing or invalid Content-Range")
            val start = range.groupValues[1].toLong()
            val end = range.groupValues[2].toLong()
            val total = range.groupValues[3].toLong()
            // With offset 1000 and expectedSize 5000, "bytes 1000-4999/5000" passes; any other
            // start or total throws.
            require(start == offset && end >= start && total == expectedSize && end < total) {
                "Resumed artifact range does not match the pinned manifest"
            }
        }
        return false
    }
}
