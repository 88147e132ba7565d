/*
 * Opens a point in an external map app and returns whether any attempt succeeded. It tries, in
 * order, a handler shipped with the system image, then the app preferred for the region, then a
 * generic handler. Only WGS84 points are accepted.
 */
package dev.privalix.phovue

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri

object MapRouter {

    fun open(context: Context, point: MapPoint, region: MapRegion): Boolean {
        // Any other coordinate system throws IllegalArgumentException before any intent is
        // resolved.
        require(point.coordinateSystem.equals("WGS84", true)) { "Unsupported source coordinate system" }
        val generic = ExternalMapProvider("system")
        val systemIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${point.latitude},${point.longitude}"))
        // Prefer a map app that ships with the system image
        val system = context.packageManager.queryIntentActivities(systemIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull { (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
        if (system != null && ExternalMapProvider("system", system.activityInfo.packageName).open(context, point)) {
            return true
        }
        // An explicit region fixes the choice; AUTO depends on whether the point falls inside the
        // outline.
        val amap = MapSelection.preferred(point, region) == "amap"
        val preferred = if (amap) ExternalMapProvider("amap", "com.autonavi.minimap")
        else ExternalMapProvider("google", "com.google.android.apps.maps")
        if (preferred.available(context) && preferred.open(context, point)) return true
        // Last resort, reached only when both earlier attempts fail.
        return generic.available(context) && generic.open(context, point)
    }
}
