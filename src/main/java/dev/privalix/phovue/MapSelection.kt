/*
 * Chooses "amap" or "google" for a point. Explicit regions map directly. AUTO returns "amap" only
 * when the point lies inside a coarse mainland outline and outside two small boxes that are
 * excluded first.
 */
package dev.privalix.phovue

object MapSelection {
    // Rough outline of mainland China as (longitude, latitude) pairs
    private val outline = listOf(73.5, 39.5, 79.0, 35.0, 79.0, 30.0, 88.0, 28.0, 92.0, 27.0,
        97.0, 28.0, 99.0, 22.0, 106.0, 21.5, 108.0, 18.0, 111.0, 18.0, 112.0, 21.0,
        117.0, 23.0, 120.0, 27.0, 122.0, 30.0, 122.0, 37.0, 124.0, 40.0, 131.0, 42.0,
        135.0, 48.0, 127.0, 53.5, 120.0, 53.0, 119.0, 50.0, 116.0, 49.0, 113.0, 44.0,
        110.0, 43.0, 106.0, 42.0, 101.0, 42.0, 97.0, 42.7, 90.0, 48.0, 87.0, 49.0,
        82.0, 47.0, 79.0, 42.0).chunked(2).map { it[0] to it[1] }

    fun preferred(point: MapPoint, region: MapRegion): String {
        return when (region) {
            MapRegion.MAINLAND_CHINA -> "amap"
            MapRegion.OTHER -> "google"
            // For example, a point at latitude 31, longitude 121 lies inside the outline and gives
            // "amap".
            MapRegion.AUTO -> if (mainlandHint(point)) "amap" else "google"
        }
    }

    private fun mainlandHint(point: MapPoint): Boolean {
        // Boxes around Hong Kong and Macau are excluded
        if ((22.08..22.58).contains(point.latitude) && (113.83..114.50).contains(point.longitude)) return false
        if ((22.10..22.25).contains(point.latitude) && (113.50..113.65).contains(point.longitude)) return false
        // Ray casting point-in-polygon test
        var inside = false
        // Starting from the last vertex closes the polygon, so the edge from the last point back
        // to the first is also tested.
        var previous = outline.last()
        for (current in outline) {
            // An edge counts only if it straddles the point's latitude, which also rules out
            // dividing by zero. It toggles when the point lies west of the edge's crossing. For
            // the edge from (122,30) to (122,37) and a point at latitude 31, longitude 121, the
            // crossing is at 122, so inside flips.
            if ((current.second > point.latitude) != (previous.second > point.latitude) &&
                point.longitude < (previous.first - current.first) *
                    (point.latitude - current.second) / (previous.second - current.second) + current.first
            ) inside = !inside
            previous = current
        }
        // An odd number of crossings means the point is inside.
        return inside
    }
}
