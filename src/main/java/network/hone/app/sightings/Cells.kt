package network.hone.app.sightings

import android.util.Log
import com.uber.h3core.H3Core

object Cells {
    // Public resolution.
    const val PUBLIC_RES = 9
    // Private resolution; the finest one resFor returns.
    const val PRIVATE_RES = 11
    // Coarsest resolution resFor returns.
    const val COARSEST = 5

    // Edge length in meters per resolution (0..15).
    val EDGE_M = doubleArrayOf(
        1281256.0, 483056.8, 182512.9, 68979.2, 26071.8, 9854.1, 3724.5,
        1406.5, 531.4, 200.8, 75.9, 28.7, 10.8, 4.1, 1.5, 0.58
    )

    // Null when the native library cannot be loaded.
    private val h3: H3Core? by lazy {
        // A load failure is cached as null, so lazy never retries it and every lookup below keeps
        // returning null.
        runCatching { H3Core.newSystemInstance() }
            .onFailure { Log.e("HoneSight", "h3 native load failed", it) }
            .getOrNull()
    }

    fun available(): Boolean = h3 != null

    // The lookups below return null (or -1) when h3 is unavailable or rejects the input.
    fun cell(lat: Double, lon: Double, res: Int): String? =
        runCatching { h3?.latLngToCellAddress(lat, lon, res) }.getOrNull()

    // Finest resolution from PRIVATE_RES down to COARSEST whose edge length is
    // at least `accM`, else null.
    fun resFor(accM: Float): Int? {
        // Walks from fine to coarse. For accM 50, res 11 (28.7 m) is too small and res 10 (75.9 m)
        // fits, so it returns 10. Any accM above 9854.1 gives null.
        for (r in PRIVATE_RES downTo COARSEST) if (EDGE_M[r] >= accM) return r
        return null
    }

    fun parent(cell: String, res: Int): String? =
        runCatching { h3?.cellToParentAddress(cell, res) }.getOrNull()

    fun res(cell: String): Int = runCatching { h3?.getResolution(cell) }.getOrNull() ?: -1

    fun boundary(cell: String): List<Pair<Double, Double>>? =
        runCatching { h3?.cellToBoundary(cell)?.map { it.lat to it.lng } }.getOrNull()

    fun center(cell: String): Pair<Double, Double>? = runCatching {
        h3?.cellToLatLng(cell)?.let { it.lat to it.lng }
    }.getOrNull()
}
