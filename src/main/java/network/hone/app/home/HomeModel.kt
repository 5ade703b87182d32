package network.hone.app.home

import java.security.MessageDigest
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Infers "home": the place where the phone spends the most nights.
 *
 * Samples carry optional position fixes plus salted hashes of nearby Wi-Fi identifiers. Home is
 * detected either as (a) a GPS cluster that repeats across nights, or (b) a hashed Wi-Fi
 * identifier seen on enough distinct nights.
 */
object HomeModel {
    const val NIGHT_START_H = 22   // 22:00–06:00 is the overnight window, keyed by the evening's date
    const val NIGHT_END_H = 6
    const val MIN_NIGHTS = 3       // distinct nights a place must repeat to be "home"
    const val RADIUS_M = 150.0     // GPS samples within this of the winner are the cluster
    const val WIFI_FIX_ACC_M = 500.0f // a Wi-Fi-cluster home gets a centroid from any fix within this
    const val MAX_ACC_M = 150f     // fixes less accurate than this are ignored for GPS clustering
    const val DECLINED_M = 300.0   // a declined candidate blocks this proximity

    data class Sample(
        val t: Long,
        val night: String?,
        val lat: Double?,
        val lon: Double?,
        val acc: Float?,
        val wifi: Set<String> = emptySet(),
    )

    data class Candidate(
        val lat: Double,
        val lon: Double,
        val nights: Int,
        val wifi: Set<String>,
        val viaWifi: Boolean,
    )

    /** Local night key, or null if the timestamp is outside the overnight window. */
    fun nightKey(tMs: Long, tz: TimeZone = TimeZone.getDefault()): String? {
        val c = Calendar.getInstance(tz).apply { timeInMillis = tMs }
        val h = c.get(Calendar.HOUR_OF_DAY)
        if (h >= NIGHT_END_H && h < NIGHT_START_H) return null
        /**
         * Hours before 06:00 belong to the previous evening, so 23:30 on the 4th and 01:30 on the
         * 5th both key to the 4th.
         */
        if (h < NIGHT_END_H) c.add(Calendar.DAY_OF_MONTH, -1)
        return "%04d-%02d-%02d".format(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        )
    }

    /** Salted, truncated SHA-256 of an SSID and a BSSID. */
    fun wifiHashes(salt: ByteArray, ssid: String?, bssid: String?): Set<String> {
        val out = HashSet<String>()
        fun sha(v: String): String {
            val m = MessageDigest.getInstance("SHA-256")
            m.update(salt); m.update(v.toByteArray())
            // Keeps 12 of the 32 digest bytes, giving 24 hex characters.
            return m.digest().take(12).joinToString("") { "%02x".format(it) }
        }
        // Surrounding quotes are stripped so quoted and bare forms of the same SSID hash alike.
        val s = ssid?.trim()?.removePrefix("\"")?.removeSuffix("\"")
        // The "ssid"/"bssid" input tags and "s"/"b" output prefixes keep an SSID and a BSSID with
        // equal text from sharing a hash.
        if (!s.isNullOrEmpty() && s != "<unknown ssid>") out.add("s" + sha("ssid\u0000" + s))
        val b = bssid?.lowercase()
        // These placeholder BSSIDs are never hashed, so they cannot count as a place.
        if (!b.isNullOrEmpty() && b != "02:00:00:00:00:00" && b != "00:00:00:00:00:00")
            out.add("b" + sha("bssid\u0000" + b))
        return out
    }

    fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        // Clamping keeps rounding error from pushing asin's argument outside [0, 1].
        return 2 * r * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    private fun median(v: List<Double>): Double {
        val s = v.sorted()
        // Needs a non-empty list; callers pass a cluster that contains its own centre fix, or the
        // non-empty atWifi.
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }

    /**
     * Pick the most plausible home. Preference order:
     *  1) the GPS cluster repeated over the most (≥[MIN_NIGHTS]) nights;
     *  2) the Wi-Fi identifier seen on the most (≥[MIN_NIGHTS]) distinct nights.
     * Candidates near a declined location are skipped. Returns null if neither qualifies.
     */
    fun infer(
        samples: List<Sample>,
        declined: List<Pair<Double, Double>> = emptyList(),
        declinedWifi: Set<String> = emptySet(),
    ): Candidate? {
        val overnight = samples.filter { it.night != null }
        val wifiNights = HashMap<String, MutableSet<String>>()
        overnight.forEach { s -> s.wifi.forEach { h -> wifiNights.getOrPut(h) { HashSet() }.add(s.night!!) } }
        val wifiCluster = wifiNights.filter { it.value.size >= MIN_NIGHTS && it.key !in declinedWifi }.keys

        // 1) strongest repeated GPS dwell that was not declined
        val fixes = overnight.filter { it.lat != null && it.lon != null && (it.acc ?: Float.MAX_VALUE) <= MAX_ACC_M }
        var gpsBest: Pair<List<Sample>, Int>? = null
        for (c in fixes) {
            // Every fix is tried as a centre, so this is quadratic in the fix count; cl always
            // includes c.
            val cl = fixes.filter { distM(c.lat!!, c.lon!!, it.lat!!, it.lon!!) <= RADIUS_M }
            val nights = cl.map { it.night }.toSet().size
            if (nights >= MIN_NIGHTS &&
                (gpsBest == null || nights > gpsBest.second ||
                    (nights == gpsBest.second && cl.size > gpsBest.first.size))
            ) {
                val lat = median(cl.map { it.lat!! }); val lon = median(cl.map { it.lon!! })
                // A declined cluster never becomes gpsBest, so a weaker non-declined cluster can
                // still win later.
                if (!isDeclined(declined, lat, lon)) gpsBest = cl to nights
            }
        }
        if (gpsBest != null) {
            val cl = gpsBest.first
            val lat = median(cl.map { it.lat!! }); val lon = median(cl.map { it.lon!! })
            // Neighbours come from all samples, daytime included, within the wider DECLINED_M
            // radius.
            val nbrs = samples.filter { it.lat != null && distM(lat, lon, it.lat!!, it.lon!!) <= DECLINED_M }
            val confirm = HashSet<String>()
            nbrs.forEach { confirm.addAll(it.wifi) }
            // Only identifiers that both repeat overnight and were seen near the centroid are
            // kept.
            return Candidate(lat, lon, gpsBest.second, wifiCluster.intersect(confirm), false)
        }

        // 2) Wi-Fi cluster
        val bssid = wifiCluster.maxByOrNull { wifiNights[it]!!.size } ?: return null
        // Any sample qualifies here, daytime included, with a looser accuracy bound than GPS
        // clustering.
        val atWifi = samples.filter { it.wifi.contains(bssid) && it.lat != null &&
            (it.acc ?: Float.MAX_VALUE) <= WIFI_FIX_ACC_M }
        if (atWifi.isEmpty()) return null
        val lat = median(atWifi.map { it.lat!! }); val lon = median(atWifi.map { it.lon!! })
        // A declined top identifier ends the search; lower-ranked identifiers are not tried.
        if (isDeclined(declined, lat, lon)) return null
        // Include every confirmed identifier that appears in the same overnight sample as this one.
        val group = wifiCluster.filter { b ->
            overnight.any { it.wifi.contains(bssid) && it.wifi.contains(b) }
        }.toSet()
        return Candidate(lat, lon, wifiNights[bssid]!!.size, group, true)
    }

    private fun isDeclined(declined: List<Pair<Double, Double>>, lat: Double, lon: Double) =
        declined.any { distM(lat, lon, it.first, it.second) <= DECLINED_M }

    /** True if any of the current Wi-Fi hashes belongs to the home set. */
    fun onHomeWifi(current: Set<String>, home: Set<String>): Boolean = current.any(home::contains)
}
