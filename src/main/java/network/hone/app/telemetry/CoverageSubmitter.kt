/*
 * Sends stored per-window sensor summaries to two places from one background worker: signed points
 * to the chain, paced and capped per round, and batched per-cell metrics to the public coverage
 * index. maybeFlush decides which rounds are due and runs them on one thread guarded by busy.
 * chainRound sorts queued rows into send, hold or park using two chain gates cached for ten
 * minutes, then files each point through the device sync engine and marks the row with a time or
 * REFUSED. indexRound walks summaries past a stored rowid cursor, and both rounds draw on the
 * metrics() vocabulary.
 */
package network.hone.app.telemetry

import android.content.Context
import android.location.Location
import android.util.Log

import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import network.hone.app.data.ChainHttp
import network.hone.app.data.DeviceSync
import network.hone.app.data.DeviceSyncEngine
import network.hone.app.home.HomeState
import network.hone.app.raw.RawRecorder
import network.hone.app.sightings.Cells
import network.hone.app.sightings.IdKeys
import network.hone.app.sightings.SightingsEngine

import org.json.JSONObject

/**
 * Chain coverage points (the attestation path) and the public coverage index.
 *
 * Each point is signed with the seat seed and filed through the device sync
 * engine; the public index gets a signed batch of per-cell metrics.
 */
object CoverageSubmitter {

    const val CHAIN_URL = "https://coverage.example/chain/api/sensor/summary"
    const val INDEX_URL = "https://coverage.example/api/coverage/summaries"

    /** Summary mark: the row has no cell the chain takes. */
    const val MAP_ONLY = -1L
    /** Summary mark: the chain refused the point. */
    const val REFUSED = -2L

    private const val MAX_AGE_WINDOWS = 28L * 24L

    /**
     * Chain rounds run at most every 5 minutes and index rounds every 15. maybeFlush stamps a
     * round's time when the round starts, so a failed round is not retried before its interval has
     * passed.
     */
    private const val ROUND_MS = 5 * 60 * 1000L
    private const val INDEX_MS = 15 * 60 * 1000L
    /**
     * At most 30 posts per chain round, 2 s apart; rows past the cap stay queued for a later
     * round.
     */
    private const val PER_ROUND = 30
    private const val PACE_MS = 2_000L
    private const val TAG = "HoneCoverage"
    /**
     * Set while a worker thread runs, so overlapping maybeFlush calls never start a second thread.
     */
    private val busy = AtomicBoolean(false)
    @Volatile private var lastRoundMs = 0L
    @Volatile private var lastIndexMs = 0L
    // (fetched at, open) - each chain gate is re-read at most every 10 min.
    @Volatile private var coarseGate: Pair<Long, Boolean>? = null
    @Volatile private var nullGate: Pair<Long, Boolean>? = null

    /**
     * A cell counts as near home when its center lies within home.third plus Cells.EDGE_M[9]
     * metres of the home point. With no home it is false; a cell with no computable center counts
     * as near.
     */
    private fun nearHome(ctx: Context, cell: String): Boolean {
        val home = HomeState.home(ctx) ?: return false
        val center = Cells.center(cell) ?: return true
        val d = FloatArray(1)
        Location.distanceBetween(center.first, center.second, home.first, home.second, d)
        return d[0] <= home.third + Cells.EDGE_M[9].toFloat()
    }

    /** The cell a point is filed under on the chain, or null when the chain takes none. */
    fun chainCell(ctx: Context, cell: String, atHome: Boolean): String? {
        // chainRes picks the resolution the chain files this cell at, given the home state, or
        // null to skip it. A finer cell is then replaced by its parent at that resolution, so the
        // result can also be null if Cells.parent gives none.
        val res = Cells.res(cell)
        val hasHome = HomeState.home(ctx) != null
        val target = SensorSummaryWire.chainRes(res, hasHome, hasHome && nearHome(ctx, cell), atHome)
            ?: return null
        return if (res != target) Cells.parent(cell, target) else cell
    }

    fun coarseCellsActive(owner: String): Boolean {
        // A cached answer younger than 600 000 ms (10 min) is returned without any network call.
        coarseGate?.let { (at, on) -> if (System.currentTimeMillis() - at < 600_000L) return on }
        val info = ChainHttp.get("/api/node/info")?.let { runCatching { JSONObject(it) }.getOrNull() }
        val useful = ChainHttp.get("/api/sensor/usefulness/$owner")?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        // Chain unreachable: keep the last answer, closed if there is none.
        if (info == null) return coarseGate?.second ?: false
        val tip = info.optLong("epoch", -1L)
        // The usefulness gate is checked before the node-info gate. Absent fields default to -1
        // and 99, which can never open a gate, so only a real epoch or resolution can.
        val on = coarseActive(tip, listOfNotNull(useful, info).map {
            it.optLong("coarse_cells_from_epoch", -1L) to it.optInt("summary_min_res", 99)
        })
        coarseGate = System.currentTimeMillis() to on
        return on
    }

    /**
     * Unlike the coarse gate, an unreachable chain here caches a closed answer for 10 minutes. A
     * tip of -1 leaves only boolean or "active" entries able to open it.
     */
    fun nullCellActive(): Boolean {
        nullGate?.let { (at, on) -> if (System.currentTimeMillis() - at < 600_000L) return on }
        val tip = ChainHttp.get("/api/node/info")?.let {
            runCatching { JSONObject(it).optLong("epoch", -1L) }.getOrNull()
        } ?: -1L
        val rules = ChainHttp.get("/api/chain/data-rules")?.let { runCatching { JSONObject(it) }.getOrNull() }
        val on = rules != null && nullGateOpen(rules, tip)
        nullGate = System.currentTimeMillis() to on
        return on
    }

    /**
     * Walks the data rules (nested objects too) for a "null_cell" key that is
     * active, true, or carries an epoch the tip has reached.
     */
    private fun nullGateOpen(o: JSONObject, tip: Long): Boolean {
        // Any key containing "null_cell", in any case, is tested. Other keys are searched only if
        // their value is an object; arrays are not entered.
        for (key in o.keys().asSequence()) {
            val v = o.opt(key)
            val open = if (key.lowercase(Locale.ROOT).contains("null_cell")) {
                when (v) {
                    is JSONObject -> v.optBoolean("active", false) ||
                        v.optLong("epoch", Long.MAX_VALUE) in 1L..tip
                    is Boolean -> v
                    is Number -> v.toLong() in 1L..tip
                    else -> false
                }
            } else {
                v is JSONObject && nullGateOpen(v, tip)
            }
            if (open) return true
        }
        return false
    }

    /**
     * Coarse cells are taken once any gate's from-epoch is reached or its
     * minimum summary res is 7 or lower.
     */
    fun coarseActive(tip: Long, gates: List<Pair<Long, Int>>): Boolean =
        gates.any { (from, minRes) -> from in 1L..tip || minRes <= 7 }

    /** The seat identity string the chain indexes group on (pub AND account). */
    private fun seatId(ctx: Context): String? {
        val acct = Telemetry.seatAccount(ctx) ?: return null
        // Without a seat account there is no id. The pub part is embedded as returned, even if
        // that is null.
        return "$acct@${Telemetry.seatPub(ctx)}"
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("hone_coverage", Context.MODE_PRIVATE)

    fun maybeFlush(ctx: Context) {
        val now = System.currentTimeMillis()
        // When neither round is due, or a worker is already running, the call returns without
        // touching the timestamps, so a later call can still start the work.
        val chainDue = now - lastRoundMs >= ROUND_MS
        val indexDue = now - lastIndexMs >= INDEX_MS
        if (!chainDue && !indexDue) return
        if (!busy.compareAndSet(false, true)) return
        val app = ctx.applicationContext
        Thread({
            try {
                // The index round runs before the chain round on the same thread, and a failure in
                // either is logged without stopping the other.
                if (indexDue) {
                    lastIndexMs = now
                    runCatching { indexRound(app) }.onFailure { Telemetry.error(app, "coverage index", it) }
                }
                if (chainDue) {
                    lastRoundMs = now
                    runCatching { chainRound(app) }.onFailure { Telemetry.error(app, "coverage chain", it) }
                }
            } finally { busy.set(false) }
        }, "hone-coverage").start()
    }

    private fun putMetric(out: LinkedHashMap<String, Long>, key: String, v: Any?) {
        // Only numbers are stored, truncated to Long, so an rssi_p50 of -71.5 becomes -71.
        // Strings, nulls and missing keys leave no entry.
        if (v is Number) out[key] = v.toLong()
    }

    /**
     * One summary's metrics JSON -> at most 32 numeric keys from a fixed
     * vocabulary; non-numeric values are skipped.
     */
    fun metrics(j: JSONObject): Map<String, Long> {
        // Insertion order fixes which keys survive the MAX_METRICS cut. The vocabulary below
        // yields at most 24 keys: 14 wifi, 2 ble, 1 hone, 1 mobile_ap, 4 flipper and 2 loc.
        val m = LinkedHashMap<String, Long>()
        j.optJSONObject("wifi")?.let { w ->
            putMetric(m, "wifi.ap_count", w.opt("ap_count"))
            putMetric(m, "wifi.scans", w.opt("scans"))
            putMetric(m, "wifi.rssi_p50", w.opt("rssi_p50"))
            putMetric(m, "wifi.rssi_max", w.opt("rssi_max"))
            w.optJSONObject("by_band")?.let { b ->
                for (k in listOf("2g", "5g", "6g")) putMetric(m, "wifi.band.$k", b.opt(k))
            }
            w.optJSONArray("rssi_hist")?.let { h ->
                for (i in 0 until minOf(7, h.length())) putMetric(m, "wifi.rssi_hist.$i", h.opt(i))
            }
        }
        j.optJSONObject("ble")?.let { b ->
            putMetric(m, "ble.crowd", b.opt("crowd"))
            putMetric(m, "ble.scan_s", b.opt("scan_s"))
        }
        j.optJSONObject("hone")?.let { h -> putMetric(m, "hone.devices", h.opt("devices")) }
        putMetric(m, "mobile_ap", j.opt("mobile_ap"))
        j.optJSONObject("flipper")?.let { f ->
            for (k in listOf("subghz", "wifi", "tags", "ir")) putMetric(m, "flipper.$k", f.opt(k))
        }
        j.optJSONObject("loc")?.let { l ->
            putMetric(m, "loc.samples", l.opt("samples"))
            putMetric(m, "loc.acc_m_p50", l.opt("acc_m_p50"))
        }
        return m.entries.take(SensorSummaryWire.MAX_METRICS).associate { it.key to it.value }
    }

    /** Null when the chain takes points from [account] now, else the reason it doesn't. */
    private fun gate(ctx: Context, account: String): String? {
        // A reply without "epoch" makes getLong throw, which is caught here and reported the same
        // as an unreachable chain.
        val epoch = ChainHttp.get("/api/node/info")?.let {
            runCatching { JSONObject(it).getLong("epoch") }.getOrNull()
        } ?: return "chain unreachable"
        val resp = ChainHttp.get("/api/sensor/usefulness/$account")
            ?: return "usefulness endpoint unreachable"
        val u = runCatching { JSONObject(resp) }.getOrNull() ?: return "usefulness unreadable"
        // Cached for usefulness().
        prefs(ctx).edit().putString("usefulness", resp.take(4000))
            .putLong("usefulness_ms", System.currentTimeMillis()).apply()
        val from = u.optLong("active_from_epoch", -1)
        // Points are taken only once the tip has reached a positive active_from_epoch. With from
        // 480 and tip 479 the reason text reads "(from 480, tip 479)".
        val active = from > 0 && epoch >= from
        return if (active) null
        else "usefulness not active (from ${from.takeIf { it > 0 } ?: "?"}, tip $epoch)"
    }

    private fun chainRound(ctx: Context) {
        val store = SightingsEngine.storeOrNull() ?: return
        val account = seatId(ctx)
            ?: return Telemetry.skipped(ctx, "summary", "no seat account")
        val window = IdKeys.window()
        // Rows are read before the requeue and release steps below, so rows those steps free up
        // are only seen by the next round.
        val rows = store.queuedSummaries(400)
        if (rows.isEmpty()) return

        // One-shot requeue of map-only rows; the flag keeps every later round a no-op.
        val mp = prefs(ctx)
        if (!mp.getBoolean("requeue_v24", false)) {
            // The flag is written even when the requeue throws, with n logged as 0, so the requeue
            // is never retried.
            val n = runCatching { store.requeueMapOnly() }.getOrNull() ?: 0
            mp.edit().putBoolean("requeue_v24", true).apply()
            Log.i(TAG, "requeued $n map-only rows")
        }
        // One-shot requeue of map-only and refused rows.
        if (!mp.getBoolean("requeue_v27", false)) {
            val n = runCatching { store.requeueSendAll() }.getOrNull() ?: 0
            mp.edit().putBoolean("requeue_v27", true).apply()
            Log.i(TAG, "send everything: requeued $n map-only/refused rows")
        }

        val coarseOn = coarseCellsActive(account)
        val nullOn = nullCellActive()
        // Parked rows are released only while the null-cell gate is open, and held rows only while
        // coarse cells are open.
        if (nullOn) runCatching { store.releaseParked() }
        if (coarseOn) runCatching { store.releaseHeld() }

        // ((cell sent, window), (stored cell, window, recs)); rows of the
        // current window wait until it closes.
        var heldCoarse = 0
        var parkedNull = 0
        val cand = ArrayList<Pair<Pair<String, Long>, Triple<String, Long, JSONObject>>>()
        for ((cell, w, json) in rows) {
            // Rows of the window still in progress are skipped and left queued; they are taken
            // once IdKeys.window() has moved past them.
            if (w >= window) continue
            val recs = runCatching { JSONObject(json) }.getOrNull() ?: JSONObject()
            val area = if (cell == "unlocated") {
                // An unlocated row falls back to its recorded area_cell, and only if that matches
                // SensorSummaryWire.CELL.
                recs.optString("area_cell").takeIf { SensorSummaryWire.CELL.matches(it) }
            } else {
                cell
            }
            if (area == null) {
                if (nullOn) {
                    // With the null-cell gate open, a row with no area is sent with an empty cell
                    // string.
                    cand += ("" to w) to Triple(cell, w, recs)
                } else {
                    store.parkSummary(cell, w); parkedNull++
                }
                continue
            }
            val cellSent = chainCell(ctx, area, recs.optBoolean("at_home"))
            if (cellSent == null) {
                store.parkSummary(cell, w); parkedNull++
            } else if (SensorSummaryWire.res(cellSent) < 9 && !coarseOn) {
                store.holdSummary(cell, w); heldCoarse++
            } else {
                cand += (cellSent to w) to Triple(cell, w, recs)
            }
        }
        if (heldCoarse > 0) Telemetry.skipped(ctx, "summary_res7",
            "$heldCoarse held until the chain accepts res 7 cells")
        if (parkedNull > 0) Telemetry.skipped(ctx, "summary_nocell",
            "$parkedNull with no area at all wait for the chain's null-cell gate")
        if (cand.isEmpty()) return

        // The usefulness gate is checked only once there is something to send, and it stops the
        // whole round.
        gate(ctx, account)?.let { return Telemetry.skipped(ctx, "summary", it) }
        val seed = Telemetry.seatSeedForChain(ctx)
        val dev = "coverage-${Telemetry.deviceId(ctx)}"
        var sent = 0
        for ((key, row) in cand) {
            if (sent >= PER_ROUND) break
            val (cellSent, w) = key
            val recs = row.third
            // Regex-valid metrics are capped at 28 to leave room for the up to three loc.* keys
            // added below.
            val m = LinkedHashMap(metrics(recs).filterKeys { SensorSummaryWire.METRIC.matches(it) }
                .entries.take(28).associate { it.key to it.value })
            if (recs.optBoolean("loc_inferred") && cellSent.isNotEmpty()) {
                m["loc.inferred"] = 1L
                val src = recs.optString("loc_src")
                m["loc.src"] = locSrcCode(src)
                if (recs.has("loc_age_s")) m["loc.inferred_age_s"] = recs.optLong("loc_age_s")
            }
            // A point always carries at least one metric: an empty set becomes obs.none = 1.
            if (m.isEmpty()) m["obs.none"] = 1L
            // A failed raw-hash lookup sends an empty hash rather than skipping the point.
            val sha = runCatching { RawRecorder.shaFor(ctx, w) }.getOrDefault("")

            var answered: Telemetry.HttpResult? = null
            // The engine supplies the epoch and parent to sign over. answered captures the raw
            // reply, because the engine reports only an Outcome.
            val out = DeviceSync.engine(ctx).submit(dev) { epoch, parent ->
                val message = SensorSummaryWire.message(
                    "hone", dev, account, sha, cellSent, w, m, epoch, parent)
                val body = SensorSummaryWire.body(
                    dev, account, sha, cellSent, w, m,
                    Canonical.hex(Canonical.sign(seed, message)), epoch, parent)
                val result = Telemetry.post(CHAIN_URL, body)
                answered = result
                DeviceSyncEngine.Post(result?.code ?: 0, result?.body ?: "")
            }
            // A paused engine ends the round; remaining rows stay queued.
            if (out == DeviceSyncEngine.Outcome.Paused) {
                Telemetry.skipped(ctx, "summary", "device history doesn't match the chain: paused")
                return
            }
            val r = answered
            // No reply, 429 or a 5xx ends the round without marking the row, so it is retried next
            // round.
            if (r == null) { Telemetry.upload(ctx, "summary", false, "offline"); return }
            if (r.code == 429 || r.code >= 500) {
                Telemetry.upload(ctx, "summary", false, "HTTP ${r.code}"); return
            }
            val body = runCatching { JSONObject(r.body) }.getOrNull()
            if (r.code in 200..299 && body != null && body.optBoolean("accepted")) {
                // An accepted point is marked with the current time; any other answer below is
                // marked REFUSED unless its reason contains "not active".
                store.markSummary(row.first, row.second, System.currentTimeMillis())
                Telemetry.upload(ctx, "summary", true)
            } else {
                val reason = body?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: "HTTP ${r.code} ${r.body.take(100)}"
                Telemetry.upload(ctx, "summary", false, reason)
                // Not active yet: the rest stays queued for a later round.
                if (reason.contains("not active")) return
                store.markSummary(row.first, row.second, REFUSED)
            }
            // sent counts accepted and refused points alike, and the 2 s pause follows every post,
            // including the last.
            sent++
            Thread.sleep(PACE_MS)
        }
        Log.i(TAG, "summary round: $sent sent")
    }

    /** Numeric code of an inferred location's source; 0 when unknown. */
    fun locSrcCode(s: String): Long = when (s) {
        "gps", "fused" -> 1L
        "network" -> 2L
        "wifi_fp" -> 3L
        "last_verified" -> 4L
        "ip" -> 5L
        "home_wifi" -> 6L
        else -> 0L
    }

    private fun indexRound(ctx: Context) {
        val store = SightingsEngine.storeOrNull() ?: return
        // The index uses Telemetry.account and signedBody, not the seat identity and seed the
        // chain path uses.
        val account = Telemetry.account(ctx) ?: return
        val rows = store.summariesAfter(prefs(ctx).getLong("index_rowid", 0L), 300)
        if (rows.isEmpty()) return
        // Located rows only, capped at res 9 for the public index.
        val items = rows.mapNotNull { (_, cell, w, json) ->
            if (cell == "unlocated") return@mapNotNull null
            val recs = runCatching { JSONObject(json) }.getOrNull() ?: return@mapNotNull null
            // Cells finer than resolution 9 are coarsened to their res-9 parent; a null parent
            // drops the row.
            val indexCell = if (Cells.res(cell) > 9) Cells.parent(cell, 9) else cell
            indexCell?.let { mapOf("cell" to it, "window" to w, "metrics" to metrics(recs)) }
        }
        if (items.isNotEmpty()) {
            val payload = mapOf(
                "v" to 1, "kind" to "coverage", "account" to account,
                "device" to Telemetry.deviceId(ctx),
                "ts" to System.currentTimeMillis() / 1000, "items" to items)
            val r = Telemetry.post(INDEX_URL, Telemetry.signedBody(ctx, account, payload))
            // Offline, 429 and 5xx return before the cursor moves, so the same rows are offered
            // again next round.
            if (r == null || r.code == 429 || r.code >= 500) {
                Telemetry.upload(ctx, "coverage_map", false, if (r == null) "offline" else "HTTP ${r.code}")
                return
            }
            val ok = r.code in 200..299
            Telemetry.upload(ctx, "coverage_map", ok,
                if (ok) null else "HTTP ${r.code} ${r.body.take(100)}")
        }
        // The cursor advances after a 2xx, after any other 4xx-type answer, and when no row was
        // usable, so those rows are not offered to the index again.
        prefs(ctx).edit().putLong("index_rowid", rows.last().rowid).apply()
    }

    /** The last cached usefulness block, flattened; null if never fetched or unreadable. */
    fun usefulness(ctx: Context): Map<String, Any?>? {
        val s = prefs(ctx)
        val raw = s.getString("usefulness", null) ?: return null
        // Truncated or corrupt cached text yields null here, the same as never having fetched.
        val u = runCatching { org.json.JSONObject(raw) }.getOrNull() ?: return null
        val c = u.optJSONObject("counts")
        // Missing top-level fields read as 0. A missing counts block gives null for pending,
        // proven and void. age_s is measured from usefulness_ms, which defaults to 0.
        return mapOf(
            "active_from_epoch" to u.optLong("active_from_epoch"),
            "proven_points" to u.optLong("proven_points"),
            "queued_points" to u.optLong("queued_points"),
            "pending" to c?.optLong("pending"),
            "proven" to c?.optLong("proven"),
            "void" to c?.optLong("void"),
            "age_s" to (System.currentTimeMillis() - prefs(ctx).getLong("usefulness_ms", 0)) / 1000)
    }
}
