/*
 * Opens a map point in another app through an ACTION_VIEW intent, optionally pinned to one
 * package. available checks whether that package is installed, or, with no package, whether any
 * activity resolves a sample intent. open starts the intent in a new task and returns false if it
 * fails.
 */
package dev.privalix.phovue

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

internal class ExternalMapProvider(
    override val id: String,
    private val packageName: String? = null,
) : MapProvider {
    /**
     * When id is "amap", the coordinates go into query parameters of a custom-scheme URI. Any
     * other id gets a geo: URI that repeats them as the query, so 12.5,3.0 becomes
     * geo:12.5,3.0?q=12.5,3.0.
     */
    private fun intent(point: MapPoint) = (if (id == "amap") Uri.Builder().scheme("androidamap")
        .authority("viewMap").appendQueryParameter("sourceApplication", "Phovue")
        .appendQueryParameter("poiname", "Photo location")
        .appendQueryParameter("lat", point.latitude.toString())
        .appendQueryParameter("lon", point.longitude.toString())
        .appendQueryParameter("dev", "1").build()
    else Uri.parse(
        "geo:${point.latitude},${point.longitude}?q=${point.latitude},${point.longitude}",
    ))
        .let { Intent(Intent.ACTION_VIEW, it).also { intent -> packageName?.let(intent::setPackage) } }

    override fun available(context: Context) = packageName?.let {
        runCatching { context.packageManager.getApplicationInfo(it, 0) }.isSuccess
    } ?: context.packageManager.queryIntentActivities(
        intent(MapPoint(0.0, 0.0)), PackageManager.MATCH_DEFAULT_ONLY,
    ).isNotEmpty()

    override fun open(context: Context, point: MapPoint) = runCatching {
        context.startActivity(intent(point).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    }.getOrDefault(false)
}
