/*
 * Turns each paired station's detections file into per-window sightings posts. maybeFlush
 * rate-limits runs and resolves the account, then calls push for each station. push replays the
 * file from the last window it recorded in the "hone_stations" preferences up to the last finished
 * window, keeping each species' best confidence and frame count. It filters these through
 * BirdsSync's publish rule, signs and posts each window, and advances the stored window after each
 * one.
 */
package network.hone.app.station

import android.content.Context
import java.io.File
import java.util.UUID
import kotlin.io.forEachLine
import network.hone.app.birds.BirdsSync
import network.hone.app.birds.Range
import network.hone.app.engage.Engagement
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.Telemetry
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rolls each station's `detections.jsonl` up per window into a
 * name+confidence summary and posts it as a sighting, under the same
 * publish rules (BirdsSync) and Range gate as the phone's own listener.
 */
object StationSync {

    /**
     * Fifteen minutes; a timestamp divided by this gives its window index.
     */
    private const val WINDOW_MS = 15 * 60_000L

    private const val MIN_CONF = 70.0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_stations", Context.MODE_PRIVATE)

    /**
     * Flush pending windows for every paired station, at most once per
     * window unless forced. One station's failure doesn't stop the rest.
     */
    @Synchronized
    fun maybeFlush(ctx: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastMs < WINDOW_MS) return
        // The stamp is taken before the account check, so a run with no account also waits a full
        // window before trying again.
        lastMs = now
        val account = Telemetry.account(ctx) ?: run {
            Telemetry.skipped(ctx, "stations", "no account")
            return
        }
        for (st in StationStore.list(ctx)) {
            runCatching { push(ctx, st, account) }
                .onFailure { Telemetry.upload(ctx, "stations", false, it.message) }
        }
        // Then run the station health check; its failures are ignored.
        runCatching { StationChain.check(ctx) }
    }

    @Volatile private var lastMs = 0L

    /**
     * Windows are processed oldest first, and the stored mark is only written after a window is
     * finished, so a failed post can be retried on the next run.
     */
    private fun push(ctx: Context, st: Station, account: String) {
        val cell = st.cell ?: run {
            Telemetry.skipped(ctx, "stations", "station has no location yet")
            return
        }
        val file = File(StationStore.dataDir(ctx, st.id), "detections.jsonl")
        if (!file.exists()) return
        val nowWin = System.currentTimeMillis() / WINDOW_MS
        val key = "sent_${st.id}"
        // With nothing stored, the start is one window before the station was added, so the window
        // that contains addedMs is still included.
        val from = prefs(ctx).getLong(key, st.addedMs / WINDOW_MS - 1)
        // The current window is still filling, so it is never sent. Example: nowWin 100 and from
        // 97 roll up windows 98 and 99.
        val upTo = nowWin - 1
        if (from >= upTo) return
        // Per window: species name -> (best confidence, frame count).
        val roll = sortedMapOf<Long, HashMap<String, Pair<Double, Int>>>()
        file.forEachLine { line ->
            val j = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
            // Lines that fail to parse are skipped above, but a parsed line without "t", "name" or
            // "conf" throws here and stops this station's run.
            val window = j.getLong("t") / WINDOW_MS
            if (window > from && window < nowWin) {
                val byName = roll.getOrPut(window) { HashMap() }
                val prev = byName[j.getString("name")]
                byName[j.getString("name")] =
                    maxOf(prev?.first ?: 0.0, j.getDouble("conf")) to (prev?.second ?: 0) + 1
            }
        }
        val showName = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE).getBoolean("show_name", false)
        // Progress is persisted after each window, so a failure mid-backlog
        // only re-sends the window it failed on.
        for ((window, dets) in roll) {
            // A null range passes null to publishable instead of true or false.
            val floor = Range.current(ctx)
            val tiered = BirdsSync.tiered(ctx)
            val species = dets.filter { (name, cf) ->
                BirdsSync.publishable(cf.first, cf.second, floor?.contains(name), tiered)
            }
            if (species.isNotEmpty()) {
                val json = JSONObject()
                    .put("v", 1)
                    .put("sid", UUID.randomUUID().toString())
                    .put("window", window)
                    .put("cell", cell)
                    .put("model", "perch-v2-int8-litert@arm")
                    .put("source", "station")
                    .put("tier", st.tier)
                    .put("station", st.id)
                    .put("species", JSONArray().apply {
                        species.forEach { (name, cf) ->
                            put(JSONObject()
                                .put("name", name)
                                .put("conf_q8", (cf.first * 2.55).toInt().coerceIn(0, 255))
                                .put("frames", cf.second))
                        }
                    })
                    // Uses the phone listener's own show_name setting.
                    .put("account", account)
                    .put("show_name", showName)
                val signer = Telemetry.signer(ctx, account)
                val bytes = Canonical.encode(Canonical.envelope(json.toString(), signer.keyType, signer.seed))
                val result = Telemetry.post("https://sightings.example/api/birds/sightings", bytes)
                if (result == null) {
                    Telemetry.upload(ctx, "stations", false, "offline")
                    return  // already-posted windows stay recorded; retry rest
                }
                // Rate limits and server errors stop the run without recording this window; other
                // non-2xx replies fall through and the window is marked sent.
                val backoff = result.code == 429 || result.code >= 500
                if (backoff) {
                    Telemetry.upload(ctx, "stations", false, "HTTP ${result.code}")
                    return
                }
                val ok = result.code in 200..299
                Telemetry.upload(
                    ctx, "stations", ok,
                    if (ok) null else "HTTP ${result.code} ${result.body.take(100)}"
                )
                if (ok) {
                    runCatching {
                        val j = JSONObject(result.body)
                        val firsts = j.optJSONArray("first_in_area")
                        if (firsts != null) for (i in 0 until firsts.length()) {
                            Engagement.firstInArea(ctx, firsts.getString(i))
                        }
                    }
                }
            }
            // This also runs for windows where no species passed the filter, so they are not
            // scanned again.
            prefs(ctx).edit().putLong(key, window).apply()
        }
        // Moves the mark to upTo even when the last windows had no detections.
        prefs(ctx).edit().putLong(key, upTo).apply()
    }
}
