package network.hone.app.birds

import android.content.Context
import android.location.Location
import java.util.zip.GZIPInputStream
import kotlin.math.roundToInt
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine

/** Groups sightings into where they were heard and gives each place a readable label. */
object Places {
    /** Cell resolution used to group sightings by place. */
    const val RES = 9
    /**
     * The leading NUL keeps this key apart from the "lat,lon" fallback keys, which never start
     * with that character.
     */
    private const val HOME = "\u0000home"
    private const val NAME_MAX_M = 4000f

    /** Gazetteer of place names, expected sorted by latitude, loaded once from assets; null when it could not be read. */
    @Volatile private var gaz: Gaz? = null
    private class Gaz(val lat: FloatArray, val lon: FloatArray, val name: Array<String>)

    private fun gaz(ctx: Context): Gaz? {
        gaz?.let { return it }
        synchronized(this) {
            gaz?.let { return it }
            val loaded = runCatching {
                val lat = ArrayList<Float>(180_000); val lon = ArrayList<Float>(180_000); val name = ArrayList<String>(180_000)
                // Reads places.tsv if present, else gunzips places.tsv.gz.
                val txt = runCatching { ctx.assets.open("places/places.tsv") }.getOrNull()
                    ?: GZIPInputStream(ctx.assets.open("places/places.tsv.gz"))
                txt.bufferedReader().forEachLine { l ->
                    val f = l.split('\t')
                    // Lines with fewer than three fields are skipped; a number that does not parse
                    // fails the whole load.
                    if (f.size >= 3) { name.add(f[0]); lat.add(f[1].toFloat()); lon.add(f[2].toFloat()) }
                }
                Gaz(lat.toFloatArray(), lon.toFloatArray(), name.toTypedArray())
            }.getOrNull()
            // A failed load stores null, so every later call tries to read the asset again.
            gaz = loaded
            return loaded
        }
    }

    /** Nearest gazetteer name within [NAME_MAX_M], prefixed "near" beyond 1.5 km; null when there is none. */
    fun nearestName(ctx: Context, lat: Double, lon: Double): String? {
        val g = gaz(ctx) ?: return null
        val band = 0.04f                              // degrees of latitude searched either side
        // Lower bound: first entry whose latitude is not below the band.
        var i = 0
        var hi = g.lat.size
        while (i < hi) {
            val mid = (i + hi) ushr 1
            // Needs lat sorted ascending; i ends at the first index with lat >= lat - band.
            if (g.lat[mid] < lat - band) i = mid + 1 else hi = mid
        }
        var best = Float.MAX_VALUE; var bi = -1
        while (i < g.lat.size && g.lat[i] <= lat + band) {
            // Cheap longitude prefilter before the exact distance: 0.05 degrees at the equator,
            // widened as meridians converge so it still spans the 4 km radius.
            if (kotlin.math.abs(g.lon[i] - lon) < 0.05 / kotlin.math.cos(Math.toRadians(lat))) {
                val d = dist(lat, lon, g.lat[i].toDouble(), g.lon[i].toDouble())
                if (d < best) { best = d; bi = i }
            }
            i++
        }
        if (bi < 0 || best > NAME_MAX_M) return null
        // At 2000 m this gives "near X"; at 800 m just "X".
        return "${if (best > 1500) "near " else ""}${g.name[bi]}"
    }

    /** Groups a species' located detections by place: home when within its radius, else their cell. Sorted home first, then by count, then by most recent. */
    fun forSpecies(ctx: Context, history: List<Heard>): HeardPlaces {
        // Falls back to a 1/300 degree grid when no cell is available.
        fun cellOf(d: Heard): String = Cells.cell(d.lat!!, d.lon!!, RES)
            ?: "%.3f,%.3f".format(Math.round(d.lat!! * 300) / 300.0, Math.round(d.lon!! * 300) / 300.0)

        val located = history.filter { it.lat != null && it.lon != null }
        val home = home(ctx)
        val here = SightingsEngine.lastFix()?.let { it.latitude to it.longitude }
        val groups = located.groupBy { d ->
            // Home takes precedence over any cell.
            if (home != null && dist(d.lat!!, d.lon!!, home.lat, home.lon) <= home.radius) HOME else cellOf(d)
        }
        val places = groups.map { (key, v) ->
            val lat = v.map { it.lat!! }.average(); val lon = v.map { it.lon!! }.average()
            // A home group can span several cells, so every cell in the group is kept.
            HeardPlace(v.map { cellOf(it) }.distinct(), lat, lon, v.size,
                v.minOf { it.t }, v.maxOf { it.t }, v.maxOf { it.conf },
                if (key == HOME) "Home" else label(ctx, lat, lon, home, here))
        }.sortedWith(compareByDescending<HeardPlace> { it.label == "Home" }
            .thenByDescending { it.count }.thenByDescending { it.last })
        // Second value counts detections that had no coordinates.
        return HeardPlaces(places, history.size - located.size)
    }

    private data class Home(val lat: Double, val lon: Double, val radius: Float)
    private fun home(ctx: Context): Home? {
        val p = ctx.getSharedPreferences("hone_birds", 0)
        if (!p.contains("home_lat")) return null
        /**
         * Stored as floats, so home carries only float precision.
         */
        return Home(p.getFloat("home_lat", 0f).toDouble(), p.getFloat("home_lon", 0f).toDouble(),
            p.getFloat("home_radius_m", 500f))
    }

    /** "Home", else the nearest place name, else distance and direction from home or here, else raw coordinates. */
    private fun label(ctx: Context, lat: Double, lon: Double, home: Home?, here: Pair<Double, Double>?): String {
        // Uses the group's averaged position, not each detection's.
        if (home != null && dist(lat, lon, home.lat, home.lon) <= home.radius) return "Home"
        nearestName(ctx, lat, lon)?.let { return it }
        val ref = home?.let { it.lat to it.lon } ?: here
        ref?.let { r ->
            val d = dist(r.first, r.second, lat, lon)
            val dir = compass(bearing(r.first, r.second, lat, lon))
            return "${km(d)} $dir from ${if (home != null) "home" else "here"}"
        }
        return "%.2f, %.2f".format(lat, lon)
    }

    /**
     * 347 m gives "350 m", 1234 m gives "1.2 km"; 995 m rounds up to "1000 m".
     */
    fun km(m: Float) = if (m < 1000) "${((m / 10).roundToInt()) * 10} m" else "%.1f km".format(m / 1000)

    fun compass(b: Float): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Bearing -100 normalises to 260, 260/45 = 5.78 rounds to 6, giving "W"; 350 rounds to 8,
        // which wraps to "N".
        return dirs[(((b % 360) + 360) % 360 / 45f).roundToInt() % 8]
    }

    private fun dist(alat: Double, alon: Double, blat: Double, blon: Double): Float {
        val r = FloatArray(1); Location.distanceBetween(alat, alon, blat, blon, r); return r[0]
    }
    private fun bearing(alat: Double, alon: Double, blat: Double, blon: Double): Float {
        // Slot 1 of the results array receives the initial bearing, so the array needs two slots.
        val r = FloatArray(2); Location.distanceBetween(alat, alon, blat, blon, r); return r[1]
    }
}
