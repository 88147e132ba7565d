/*
 * Estimates remaining indexing time as a range in seconds, from work units and recent millisecond
 * timings for each kind, using a median for the low end and a pessimistic statistic for the high
 * end.
 */
package dev.privalix.phovue

object IndexTimeEstimator {
    // Videos count one unit per started 15 s still to index; photos count one unit unless already checkpointed.
    fun units(video: Boolean, duration: Long, checkpoint: Long): Long =
        if (video) (duration.coerceAtLeast(1) - checkpoint.coerceAtLeast(0)).coerceAtLeast(0).let { (it + 14_999) / 15_000 }
        else if (checkpoint < 1) 1 else 0

    fun estimate(photos: Long, videoFrames: Long, photoTimes: List<Long>, videoTimes: List<Long>): IndexEstimate {
        val photoSamples = photoTimes.filter { it > 0 }.takeLast(32).sorted()
        val videoSamples = videoTimes.filter { it > 0 }.takeLast(32).sorted()
        val samples = photoSamples.size + videoSamples.size
        if (photos + videoFrames == 0L) return IndexEstimate(0, 0, 0, samples)
        // With under three samples, or with photos pending but no photo timings, only the unit
        // count is known.
        if (samples < 3 || (photos > 0 && photoSamples.isEmpty())) return IndexEstimate(photos + videoFrames, null, null, samples)
        val videoFallback = videoSamples.isEmpty()
        // Videos without timings borrow photo timings, and the result flags this.
        val videoSource = videoSamples.ifEmpty { photoSamples }
        val low = (if (photos > 0) photos * median(photoSamples) else 0.0) + (if (videoFrames > 0) videoFrames * median(videoSource) else 0.0)
        val high = (if (photos > 0) photos * upper(photoSamples) else 0.0) + (if (videoFrames > 0) videoFrames * upper(videoSource) else 0.0)
        // Milliseconds round up to seconds, e.g. 2,500 → 3.
        return IndexEstimate(photos + videoFrames, Math.ceil(low / 1_000).toLong(), Math.ceil(high / 1_000).toLong(), samples, videoFrames > 0 && videoFallback)
    }

    /**
     * Averages the two middle sorted values, e.g. [1,2,3,4] gives (2+3)/2 = 2.5.
     */
    private fun median(values: List<Long>): Double = (values[(values.lastIndex) / 2] + values[values.size / 2].toDouble()) / 2.0
    /**
     * Takes the largest of the median, the mean and the value at about the 90th percentile.
     */
    private fun upper(values: List<Long>): Double =
        maxOf(median(values), values.average(), values[(values.lastIndex * 9) / 10].toDouble())
}
