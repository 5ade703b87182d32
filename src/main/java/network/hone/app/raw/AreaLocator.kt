package network.hone.app.raw

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import network.hone.app.home.HomeState
import network.hone.app.sightings.Cells

/**
 * The current area cell. Within the home radius (home centre + its uncertainty
 * + the res-7 cell edge) the cell is res 7, outside it res 8; with no home known
 * it is res 7. Without a fresh fix the last stored cell is reported as inferred.
 */
object AreaLocator {
    data class Area(val cell: String?, val res: Int?, val src: String, val accM: Int?, val inferred: Boolean, val ageS: Long?) {
        fun toMap(): Map<String, Any?> =
            mapOf("cell" to cell, "res" to res, "src" to src, "acc_m" to accM, "inferred" to inferred, "age_s" to ageS)
        /**
         * "gps" and "fused" share code 1; any other value, including "none", gives 0.
         */
        val srcCode: Int
            get() = when (src) { "gps"->1; "network"->2; "fused"->1; "wifi_fp"->3; "last_verified"->4; "ip"->5; else->0 }
    }

    /**
     * 10 minutes, i.e. 600,000 ms.
     */
    private val LIVE_MS = 10 * 60 * 1000L   // max age of a fix that feeds the area

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_area", Context.MODE_PRIVATE)
    /**
     * Measured on the monotonic elapsed-realtime clock, so wall-clock changes do not affect it. A
     * fix stamped after now gives a negative age, which the 0..LIVE_MS checks reject.
     */
    private fun ageMs(l: Location) = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000
    fun areaRes(ctx: Context, lat: Double, lon: Double): Int {
        // No home, or any failure reading it, gives res 7.
        val h = runCatching { HomeState.home(ctx) }.getOrNull() ?: return 7
        val d = FloatArray(1); Location.distanceBetween(lat, lon, h.first, h.second, d)
        // For example, with a home uncertainty of 500 m, the result is res 8 only when the point
        // is more than 500 m plus EDGE_M[7] from the home centre.
        return if (d[0] > h.third + Cells.EDGE_M[7].toFloat()) 8 else 7
    }

    private fun srcName(provider: String?) = when {
        provider == null -> "fused"
        "gps" in provider -> "gps"
        "fused" in provider -> "fused"
        "network" in provider -> "network"
        "wifi-fp" in provider -> "wifi_fp"
        else -> "fused"
    }

    /** Uses `fix` when it is fresh, otherwise a fresh last-known network location;
     *  without either, falls back to the stored cell. */
    fun current(ctx: Context, fix: Pair<Location, String>?): Area {
        // The caller's provider string is used for `src`, not the Location's own provider.
        val live = fix?.takeIf { ageMs(it.first) in 0..LIVE_MS }
            ?: runCatching {
                // Only with permission: `getLastKnownLocation` throws for an
                // ungranted caller.
                @Suppress("MissingPermission")
                if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Coarse (network) — we only need the area, not a point.
                    val loc = ctx.getSystemService(LocationManager::class.java)
                        ?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    loc?.takeIf { ageMs(it) in 0..LIVE_MS }?.let { it to "network" }
                } else {
                    null
                }
            }.getOrNull()

        if (live != null) {
            val (loc, prov) = live
            val res = areaRes(ctx, loc.latitude, loc.longitude)   // res 7 within the home radius, 8 outside
            val cell = Cells.cell(loc.latitude, loc.longitude, res)
            // When no cell can be made for the fix, nothing is stored and the stored-cell fallback
            // is reported instead.
            if (cell != null) {
                // Persist the cell, its res and the fixed res-7 cell for the
                // fallback below and for `salt`.
                prefs(ctx).edit()
                    .putString("cell7", Cells.cell(loc.latitude, loc.longitude, 7))
                    .putString("cell", cell).putInt("res", res)
                    .putLong("ms", System.currentTimeMillis()).apply()
                return Area(cell, res, srcName(prov),
                    loc.accuracy.toInt(), false, ageMs(loc) / 1000)
            }
        }
        val p = prefs(ctx)
        val last = p.getString("cell", null)
        return if (last != null)
            // The age comes from the wall-clock time of the last store. A missing res reads as 7.
            Area(last, p.getInt("res", 7), "last_verified", null, true,
                (System.currentTimeMillis() - p.getLong("ms", 0)) / 1000)
        else Area(null, null, "none", null, true, null)
    }

    /** The last stored res-7 cell, or "none". */
    fun salt(ctx: Context) = prefs(ctx).getString("cell7", null) ?: "none"
}
