/*
 * Coordinate that throws from require when latitude is outside ±90 or longitude is outside ±180.
 */
package dev.privalix.phovue

data class MapPoint(
    val latitude: Double,
    val longitude: Double,
    val coordinateSystem: String = "WGS84",
) {
    init {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
    }
}
