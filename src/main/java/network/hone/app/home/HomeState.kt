package network.hone.app.home

import android.content.Context
import android.location.Location
import android.net.wifi.WifiManager
import android.util.Base64
import network.hone.app.sightings.SightingsEngine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom

/** Home detection glue: persistence + sampling over pure [HomeModel]. */
object HomeState {

    private const val KEEP_MS = 21L * 24 * 3600 * 1000
    private const val SAMPLE_EVERY_MS = 10L * 60 * 1000
    private const val MAX_SAMPLES = 4000
    private const val FIX_FRESH_MS = 15L * 60 * 1000
    const val DEFAULT_RADIUS_M = 500f

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_home", Context.MODE_PRIVATE)

    /** Home location lives with the rest of the location prefs. */
    private fun birds(ctx: Context) = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE)

    private fun samplesFile(ctx: Context) = File(ctx.filesDir, "hone-node/home_samples.jsonl")

    /** Home set at all (inferred or manual). */
    fun homeSet(ctx: Context) = birds(ctx).contains("home_lat")

    /** Last inference came from the detector (not a manual pin). */
    fun auto(ctx: Context) = homeSet(ctx) && prefs(ctx).getBoolean("auto", false)

    /**
     * Requires a set home, so a stale flag without one reads false.
     */
    fun noticePending(ctx: Context) = homeSet(ctx) && prefs(ctx).getBoolean("notice", false)
    fun nights(ctx: Context): Int = prefs(ctx).getInt("nights", 0)
    fun homeWifiCount(ctx: Context): Int = homeWifi(ctx).size

    /**
     * Coordinates are stored as Float, so read-back values carry single precision.
     */
    fun home(ctx: Context): Triple<Double, Double, Float>? {
        val p = birds(ctx)
        if (!p.contains("home_lat")) return null
        return Triple(
            p.getFloat("home_lat", 0f).toDouble(),
            p.getFloat("home_lon", 0f).toDouble(),
            p.getFloat("home_radius_m", DEFAULT_RADIUS_M),
        )
    }

    /** Install-random salt: Wi-Fi tokens never touch disk in the clear. */
    private fun salt(ctx: Context): ByteArray {
        val p = prefs(ctx)
        // The salt is made once and reused; stored tokens only match while it stays the same.
        p.getString("salt", null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val s = ByteArray(16).also { SecureRandom().nextBytes(it) }
        p.edit().putString("salt", Base64.encodeToString(s, Base64.NO_WRAP)).apply()
        return s
    }

    private fun homeWifi(ctx: Context): Set<String> = prefs(ctx).getStringSet("wifi", emptySet()) ?: emptySet()

    /** Tokens of the network associated NOW (empty when not associated or on any error). */
    fun currentWifi(ctx: Context): Set<String> { return try {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java) ?: return emptySet()
        val info = wm.connectionInfo ?: return emptySet()
        @Suppress("DEPRECATION")
        if (info.networkId == -1 && info.bssid == null) return emptySet()
        HomeModel.wifiHashes(salt(ctx), info.ssid, info.bssid)
    } catch (_: Throwable) { emptySet() } }

    @Volatile
    private var wifiCache: Pair<Long, Boolean>? = null

    /** Associated to the learnt home network — the accurate at-home signal off the radius. */
    fun onHomeWifi(ctx: Context): Boolean {
        val now = android.os.SystemClock.elapsedRealtime()
        // Answers are cached for 30 s of elapsed realtime; every method that changes home or its
        // networks clears wifiCache so the change shows on the next call.
        wifiCache?.let { (t, v) -> if (now - t < 30_000) return v }
        val hw = homeWifi(ctx)
        val r = homeSet(ctx) && hw.isNotEmpty() && HomeModel.onHomeWifi(currentWifi(ctx), hw)
        wifiCache = now to r
        return r
    }

    /** At-home test: fix distance OR home Wi-Fi. */
    fun atHome(ctx: Context, lat: Double?, lon: Double?, acc: Float = 0f): Boolean {
        val (hLat, hLon, r) = home(ctx) ?: return false
        // Wi-Fi is checked before coordinates so a missing fix still counts as home.
        if (onHomeWifi(ctx)) return true
        if (lat == null || lon == null) return false
        // Fix accuracy widens the test: radius 500 m with accuracy 40 m accepts up to 540 m.
        return HomeModel.distM(lat, lon, hLat, hLon) <= r + acc
    }

    /** Best guess at position — fresh fix, or home when on home Wi-Fi, else the stale fix. */
    fun fixOrHome(ctx: Context): Location? {
        val last = SightingsEngine.lastFix()
        val fresh = last != null &&
            (android.os.SystemClock.elapsedRealtimeNanos() - last.elapsedRealtimeNanos) < FIX_FRESH_MS * 1_000_000
        if (fresh) return last!!
        // With no home, falls back to the stale fix, which may be null.
        val (lat, lon, radius) = home(ctx) ?: return last
        if (onHomeWifi(ctx)) {
            return Location("home").apply {
                latitude = lat; longitude = lon; accuracy = radius
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            }
        }
        return last
    }

    /** Ambient sampler, self-throttled to a sample per 10 min. */
    @Synchronized
    fun tick(ctx: Context) {
        val now = System.currentTimeMillis()
        // lastSampleMs lives only in memory, so the first tick after a process start always
        // samples; a backward clock step makes the difference negative and pauses sampling.
        if (now - lastSampleMs < SAMPLE_EVERY_MS) return
        lastSampleMs = now
        val night = HomeModel.nightKey(now) // daytime maps to no night
        // Never store a stale fix.
        val freshFix = SightingsEngine.lastFix()
            ?.takeIf { (android.os.SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) < FIX_FRESH_MS * 1_000_000 }
        val wifi = if (night != null) currentWifi(ctx) else emptySet()
        // Only nightly samples with something to remember are stored.
        if (night != null && (freshFix != null || wifi.isNotEmpty())) {
            val line = JSONObject().put("t", now).put("n", night).put("w", JSONArray(wifi.toList()))
            freshFix?.let { line.put("lat", it.latitude).put("lon", it.longitude).put("acc", it.accuracy.toDouble()) }
            try {
                samplesFile(ctx).apply { parentFile?.mkdirs() }.appendText(line.toString() + "\n")
            } catch (_: Throwable) {}
        }
        // Re-infer off the same trigger.
        if (samplesFile(ctx).exists()) {
            try { update(ctx, loadSamples(ctx, prune = true)) } catch (_: Throwable) {}
        }
    }
    @Volatile
    private var lastSampleMs = 0L

    private fun loadSamples(ctx: Context, prune: Boolean): List<HomeModel.Sample> {
        val f = samplesFile(ctx)
        if (!f.exists()) return emptyList()
        val cutoff = System.currentTimeMillis() - KEEP_MS
        val rows = f.readLines().filter { it.isNotBlank() }
        val parsed = rows.mapNotNull { line -> try { JSONObject(line) } catch (_: Throwable) { null } }
            .filter { it.optLong("t") >= cutoff }
            .takeLast(MAX_SAMPLES)
        // The file is rewritten only when expired, unparsable or over-cap rows were dropped; blank
        // lines alone never trigger a rewrite.
        if (prune && parsed.size < rows.size) f.writeText(parsed.joinToString("") { it.toString() + "\n" })
        return parsed.map { o ->
            val w = o.optJSONArray("w")
            HomeModel.Sample(
                t = o.getLong("t"),
                night = o.optString("n").ifEmpty { null },
                lat = if (o.has("lat")) o.getDouble("lat") else null,
                lon = if (o.has("lon")) o.getDouble("lon") else null,
                acc = if (o.has("acc")) o.getDouble("acc").toFloat() else null,
                wifi = buildSet { if (w != null) for (i in 0 until w.length()) add(w.getString(i)) },
            )
        }
    }

    private fun declined(ctx: Context): List<Pair<Double, Double>> = try {
        val a = JSONArray(prefs(ctx).getString("declined", "[]"))
        (0 until a.length()).map { i -> a.getJSONArray(i).let { it.getDouble(0) to it.getDouble(1) } }
    } catch (_: Throwable) { emptyList() }

    /** Re-infer from pooled samples. Becomes the suggested home when none is set; near an
     *  existing home it only absorbs Wi-Fi (never moves a set position). */
    fun update(ctx: Context, samples: List<HomeModel.Sample>) {
        val p = prefs(ctx)
        // A null inference leaves everything unchanged.
        val c = HomeModel.infer(samples, declined(ctx), p.getStringSet("declined_wifi", emptySet()) ?: emptySet()) ?: return
        val cur = home(ctx)
        if (cur == null) {
            // The radius is written only when absent, so a radius left behind by decline is
            // reused.
            birds(ctx).edit().putFloat("home_lat", c.lat.toFloat()).putFloat("home_lon", c.lon.toFloat())
                .also { if (!birds(ctx).contains("home_radius_m")) it.putFloat("home_radius_m", DEFAULT_RADIUS_M) }
                .apply()
            p.edit().putBoolean("auto", true).putBoolean("notice", true)
                .putInt("nights", c.nights).putStringSet("wifi", c.wifi).apply()
            wifiCache = null
        } else if (HomeModel.distM(c.lat, c.lon, cur.first, cur.second) <= cur.third.toDouble() + 150) {
            // Won't move the position; widens the token set only when the cluster is near it.
            p.edit().putStringSet("wifi", homeWifi(ctx) + c.wifi).putInt("nights", c.nights).apply()
            wifiCache = null
        }
    }

    fun noticeSeen(ctx: Context) = prefs(ctx).edit().putBoolean("notice", false).apply()

    /** Manual pin. Only a move to a genuinely new spot forgets the old place's Wi-Fi. */
    fun setManual(ctx: Context, lat: Double, lon: Double) {
        val old = home(ctx)
        // Within the old radius counts as the same place, so its learnt networks are kept.
        val keepWifi = old != null && HomeModel.distM(lat, lon, old.first, old.second) <= old.third
        birds(ctx).edit().putFloat("home_lat", lat.toFloat()).putFloat("home_lon", lon.toFloat()).apply()
        prefs(ctx).edit().putBoolean("auto", false).putBoolean("notice", false)
            .putStringSet("wifi", if (keepWifi) homeWifi(ctx) else emptySet()).apply()
        wifiCache = null
    }

    /** Dismiss the suggestion, clear home, tombstone the location, blacklist the absorbed
     *  networks — a decline must survive the rolling window aging the samples out. */
    fun decline(ctx: Context) {
        val p = prefs(ctx)
        home(ctx)?.let { (la, lo, _) ->
            val arr = try { JSONArray(p.getString("declined", "[]")) } catch (_: Throwable) { JSONArray() }
            // Stored as [lat, lon] pairs, already narrowed to Float by home().
            arr.put(JSONArray().put(la).put(lo))
            p.edit().putString("declined", arr.toString()).apply()
        }
        p.edit().putStringSet("declined_wifi", (p.getStringSet("declined_wifi", emptySet()) ?: emptySet()) + homeWifi(ctx))
            .remove("wifi").putBoolean("auto", false).putBoolean("notice", false).apply()
        // home_radius_m stays; only the position is cleared.
        birds(ctx).edit().remove("home_lat").remove("home_lon").apply()
        wifiCache = null
    }

    /** Never mine the home networks again (samples keep expiring naturally). */
    fun forgetWifi(ctx: Context) {
        val p = prefs(ctx)
        p.edit().putStringSet("declined_wifi", (p.getStringSet("declined_wifi", emptySet()) ?: emptySet()) + homeWifi(ctx))
            .remove("wifi").apply()
        wifiCache = null
    }
}
