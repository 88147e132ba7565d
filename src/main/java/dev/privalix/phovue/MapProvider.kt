/*
 * Contract for an external map handler that can report whether it is available and open a point,
 * returning success.
 */
package dev.privalix.phovue

import android.content.Context

interface MapProvider {
    val id: String
    fun available(context: Context): Boolean
    fun open(context: Context, point: MapPoint): Boolean
}
