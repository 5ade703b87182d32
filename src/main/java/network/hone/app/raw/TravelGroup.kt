package network.hone.app.raw

import android.content.Context
import android.location.Location
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

/**
 * Travel Group: location track sampling, interpolation and co-location proof.
 *
 * Tier B requires BOTH a location inference and the co-location proof;
 * everything else is tier C.
 */
object TravelGroup {

    private val lock = Any()
    @Volatile
    private var last: Fix? = null

    data class Fix(val tMs: Long, val lat: Double, val lon: Double, val accM: Float, val speed: Float)

    // ---------- geometry & sampling ----------

    /** Haversine distance in metres. */
    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = kotlin.math.sin(dLat / 2.0) * kotlin.math.sin(dLat / 2.0) +
            kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
            (kotlin.math.sin(dLon / 2.0) * kotlin.math.sin(dLon / 2.0))
        return 2.0 * r * kotlin.math.asin(kotlin.math.sqrt(a))
    }

    /** Keeps a fix after 25 m of travel, after a minute while moving, or
     *  after ten minutes regardless. */
    fun keep(last: Fix?, f: Fix): Boolean {
        if (last == null) return true
        val dt = f.tMs - last.tMs
        // A fix with the same or an earlier time is rejected, which keeps appended lines in time
        // order.
        if (dt <= 0) return false
        val dd = metres(last.lat, last.lon, f.lat, f.lon)
        val moving = f.speed > 0.8f || dd > 25.0
        return dd >= 25.0 || (moving && dt >= 60_000) || dt >= 600_000
    }

    /** Linear interpolation between fixes within 15 min, nearest-fix fallback
     *  within 5 min; null beyond — never extrapolate. */
    fun positionAt(track: List<Fix>, tMs: Long): Pair<Double, Double>? {
        if (track.isEmpty()) return null
        if (tMs <= track.first().tMs) {
            val f = track.first()
            return if (f.tMs - tMs <= 300_000) f.lat to f.lon else null
        }
        if (tMs >= track.last().tMs) {
            val f = track.last()
            return if (tMs - f.tMs <= 300_000) f.lat to f.lon else null
        }
        // The binary search requires the track sorted by tMs. Afterwards a.tMs <= tMs < b.tMs.
        var lo = 0; var hi = track.size - 1
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (track[mid].tMs <= tMs) lo = mid else hi = mid
        }
        val a = track[lo]; val b = track[hi]
        // Both neighbours must be within 15 min, so gaps up to 30 min interpolate. With a at 0, b
        // at 600,000 and tMs 150,000, frac is 0.25.
        if (tMs - a.tMs <= 900_000 && b.tMs - tMs <= 900_000) {
            val frac = (tMs - a.tMs).toDouble() / (b.tMs - a.tMs).coerceAtLeast(1)
            return (a.lat + (b.lat - a.lat) * frac) to (a.lon + (b.lon - a.lon) * frac)
        }
        // On a tie the earlier fix wins.
        val nearest = if (tMs - a.tMs <= b.tMs - tMs) a else b
        return if (abs(nearest.tMs - tMs) <= 300_000) nearest.lat to nearest.lon else null
    }

    // ---------- co-location proof ----------

    /**
     * CS = (Σ w·S) / (Σ(applicable w)). Components an envelope lacks are
     * EXCLUDED from the denominator — never zero-filled.
     * Decision: CS ≥ threshold AND wifi ≥ 0.2 when wifi is present.
     * Preimage: both envelopes, parts, 4-dp score and threshold; SHA-256 = proof.
     */
    data class Env(
        val wifi: Set<String> = emptySet(),
        val ble: Int? = null,
        val subghz: List<Long> = emptyList(),
    )

    data class Match(val score: Double, val match: Boolean, val parts: Map<String, Double>, val proof: String?)

    private fun round4(x: Double) = Math.round(x * 10000.0) / 10000.0

    fun colocate(a: Env, b: Env, threshold: Double = 0.35): Match {
        val parts = linkedMapOf<String, Double>()
        val weights = linkedMapOf<String, Double>()
        if (a.wifi.isNotEmpty() && b.wifi.isNotEmpty()) {
            parts["wifi"] = round4(a.wifi.intersect(b.wifi).size.toDouble() / a.wifi.union(b.wifi).size)
            weights["wifi"] = 0.6
        }
        if (a.ble != null && b.ble != null && (a.ble > 0 || b.ble > 0)) {
            // For counts 8 and 6 this gives 1 - 2/8 = 0.75. The max with 1 guards the divisor.
            parts["ble"] = round4(1.0 - abs(a.ble - b.ble).toDouble() / max(a.ble, max(b.ble, 1)))
            weights["ble"] = 0.2
        }
        if (a.subghz.isNotEmpty() && b.subghz.isNotEmpty()) {
            val hits = a.subghz.count { ta -> b.subghz.any { tb -> abs(ta - tb) <= 30_000 } }
            // This divides by a's count only, so the part is not symmetric. With a=[0,100000] and
            // b=[10000] it is 0.5; swapped it is 1.0.
            parts["subghz"] = round4(hits.toDouble() / a.subghz.size)
            weights["subghz"] = 0.2
        }
        // With no comparable component there is no score and no proof.
        if (weights.isEmpty()) return Match(0.0, false, parts, null)
        // With wifi 0.5, ble 1.0 and no subghz: (0.3 + 0.2) / 0.8 = 0.625.
        val score = round4(parts.entries.sumOf { (k, v) -> v * weights[k]!! } / weights.values.sum())
        // A missing wifi part counts as 1.0, so the wifi gate only applies when both sides have
        // Wi-Fi.
        val match = score >= threshold && ((parts["wifi"] ?: 1.0) >= 0.2)
        // Wi-Fi sets are sorted so set order cannot change the hash. Subghz lists keep their given
        // order.
        val preimage = RawFmt.json(
            mapOf("a" to mapOf("wifi" to a.wifi.sorted(), "ble" to a.ble, "subghz" to a.subghz),
                "b" to mapOf("wifi" to b.wifi.sorted(), "ble" to b.ble, "subghz" to b.subghz),
                "parts" to parts, "score" to score, "threshold" to threshold),
        )
        return Match(score, match, parts, sha256(preimage))
    }

    /** Home-relative anchor: Jaccard over Wi-Fi sightings ≥ threshold. */
    fun homeAnchor(next: Env, home: Env, threshold: Double = 0.3): Boolean =
        next.wifi.isNotEmpty() && home.wifi.isNotEmpty() &&
            next.wifi.intersect(home.wifi).size.toDouble() / next.wifi.union(home.wifi).size >= threshold

    data class Placed(val tier: String, val src: String, val lat: Double?, val lon: Double?,
                      val proof: String?, val score: Double?)

    /**
     * Tier B ("travel_group") requires a position, a co-location match and a
     * home anchor; otherwise tier C ("inferred").
     */
    fun place(
        track: List<Fix>, tMs: Long,
        phoneEnv: Env, deviceEnv: Env,
        nextEnv: Env?, homeEnv: Env?,
    ): Placed {
        val pos = positionAt(track, tMs)
        val match = colocate(phoneEnv, deviceEnv)
        val anchored = nextEnv != null && homeEnv != null && homeAnchor(nextEnv, homeEnv)
        return if (pos != null && match.match && anchored)
            Placed("B", "travel_group", pos.first, pos.second, match.proof, match.score)
        else
            Placed("C", "inferred", pos?.first, pos?.second, null, match.score)
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------- on-device track storage ----------

    private fun file(c: Context) = File(c.filesDir, "hone-node/track.jsonl")

    /**
     * Appends a fix with accuracy within 100 m to the on-device track when
     * [keep] accepts it. Only records; never requests location.
     */
    fun onFix(c: Context, l: Location): Unit = synchronized(lock) {
        // The fix time is wall-clock now minus the fix's age on the monotonic clock, so a fix
        // delivered 2,500 ms late is stamped 2,500 ms in the past.
        val f = Fix(
            System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000,
            l.latitude, l.longitude, l.accuracy, if (l.hasSpeed()) l.speed else 0f,
        )
        // The accuracy filter runs first, and last only advances once a kept fix is written, so
        // keep always compares against the last stored fix.
        if (f.accM > 100f || !keep(last, f)) return
        runCatching {
            val out = file(c); out.parentFile?.mkdirs()
            out.appendText(RawFmt.json(mapOf("t" to f.tMs, "lat" to f.lat, "lon" to f.lon,
                "acc" to f.accM.toDouble(), "spd" to f.speed.toDouble())) + "\n")
        }.onSuccess { last = f }
    }

    fun track(c: Context, fromMs: Long, toMs: Long): List<Fix> = synchronized(lock) {
        val out = mutableListOf<Fix>()
        runCatching {
            val f = file(c); if (!f.exists()) return out
            f.readLines().forEach { line ->
                runCatching {
                    val o = JSONObject(line)
                    val t = o.getLong("t")
                    if (t in fromMs..toMs) out.add(Fix(t, o.getDouble("lat"), o.getDouble("lon"),
                        o.getDouble("acc").toFloat(), o.optDouble("spd", 0.0).toFloat()))
                }
            }
        }
        return out
    }

    /** Once the track reaches 512 KiB, drops fixes older than 30 days. */
    fun prune(c: Context): Unit = synchronized(lock) {
        // Below 512 KiB nothing is removed, however old.
        val f = file(c); if (!f.exists() || f.length() < 512 * 1024) return
        val cut = System.currentTimeMillis() - 30L * 86_400_000L
        runCatching {
            val kept = f.readLines().filter { line ->
                (Regex("\"t\":(\\d+)").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L) >= cut
            }
            f.writeText(kept.joinToString("") { it + "\n" })
        }
    }
}
