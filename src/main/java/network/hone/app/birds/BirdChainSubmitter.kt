package network.hone.app.birds

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import network.hone.app.data.ChainHttp
import network.hone.app.data.DeviceSync
import network.hone.app.data.DeviceSyncEngine
import network.hone.app.sightings.IdKeys
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.CoverageSubmitter
import network.hone.app.telemetry.SensorSummaryWire
import network.hone.app.telemetry.Telemetry
import org.json.JSONObject

/**
 * Bird confidence points: the bird.* rows the chain adopted are sent back
 * as signed chain sensor summaries (account/attestation empty), signed with
 * the phone seat.  At most once per round interval; an entry goes out only
 * when its cell maps to a chain cell (CoverageSubmitter.chainCell).  Gated
 * on 1 <= bird_earn_from_epoch <= tip.
 */
object BirdChainSubmitter {
    private const val TAG = "HoneBirdChain"
    private const val CHAIN_URL = "https://chain-api.example/chain/api/sensor/summary"
    private const val ROWS_URL = "https://chain-api.example/api/birds/chain_rows"
    private const val ROUND_MS = 15 * 60_000L
    private const val MAX_ENTRIES = 40
    private const val START_BACK_WINDOWS = 672L // how far back to start on first use

    // One signed summary: up to 32 bird.* metrics for a (cell, window).
    data class Entry(
        val cell: String,
        val window: Long,
        val metrics: Map<String, Long>
    )

    // Groups the chain rows by (window, chain cell), in that order, keeping
    // the largest value per metric; a bird.up metric drops the matching
    // bird.sp one.  Rows whose cell has no chain cell are skipped.
    fun entries(
        rows: List<Triple<String, Long, Pair<String, Long>>>,
        chainCellOf: (String) -> String?
    ): List<Entry> {
        /**
         * Keys sort by window, then chain cell, so entries always come out oldest window first in
         * a fixed order.
         */
        val byKey = sortedMapOf<Pair<Long, String>, MutableMap<String, Long>>(
            compareBy({ it.first }, { it.second })
        )
        for ((cell, window, metric) in rows) {
            val (key, v) = metric
            // Only well-formed bird.* metrics with value 1 or 2 are kept; anything else is dropped
            // silently.
            if (!SensorSummaryWire.METRIC.matches(key) ||
                !key.startsWith("bird.") || v !in 1L..2L
            ) continue
            val chainCell = chainCellOf(cell) ?: continue
            val metrics = byKey.getOrPut(window to chainCell) { sortedMapOf() }
            // Duplicate rows keep the larger value: rows of 1 and 2 for the same metric give 2.
            metrics[key] = maxOf(metrics[key] ?: 0L, v)
        }
        val out = mutableListOf<Entry>()
        for ((key, metrics) in byKey) {
            val upKeys = metrics.keys.filter { it.startsWith("bird.up:") }
            // For example, {bird.up:x=2, bird.sp:x=1} leaves only bird.up:x. A bird.up key is
            // never removed, so no group ends up empty.
            for (m in upKeys) metrics.remove("bird.sp:" + m.removePrefix("bird.up:"))
            // A group of 70 metrics becomes three entries of 32, 32 and 6, all with the same cell
            // and window.
            for (chunk in metrics.entries.chunked(32)) {
                out += Entry(key.second, key.first, chunk.associate { it.key to it.value })
            }
        }
        return out
    }

    private val busy = AtomicBoolean(false)

    @Volatile
    private var lastRoundMs = 0L

    fun maybeFlush(ctx: Context) {
        val now = System.currentTimeMillis()
        // The time check comes before the CAS, and the stamp is set only by the caller that wins
        // it. A failed round still waits ROUND_MS.
        if (now - lastRoundMs < ROUND_MS) return
        if (!busy.compareAndSet(false, true)) return
        lastRoundMs = now
        // The worker thread keeps the application context rather than the caller's.
        val app = ctx.applicationContext
        Thread({
            try {
                runCatching { round(app) }
                    .onFailure { Telemetry.error(app, "bird chain", it) }
            } finally {
                // This runs even when the round throws, so the next round can start.
                busy.set(false)
            }
        }, "hone-bird-chain").start()
    }

    // Pause between submissions.
    private const val PACE_MS = 2_000L

    private fun round(ctx: Context) {
        val account = Telemetry.seatAccount(ctx) ?: return
        val sk = account + "@" + Telemetry.seatPub(ctx)
        val tip = ChainHttp.get("/api/node/info")?.let {
            runCatching { JSONObject(it).getLong("epoch") }.getOrNull()
        } ?: return
        val usefulness = ChainHttp.get("/api/sensor/usefulness/$sk")?.let {
            runCatching { JSONObject(it) }.getOrNull()
        } ?: return
        // Absent = not earning yet (fail closed).
        val from = usefulness.optLong("bird_earn_from_epoch", -1)
        if (!gateOpen(tip, from)) return

        val sp = prefs(ctx)
        val after = sp.getLong("after", -1).let {
            // On first use, start START_BACK_WINDOWS windows before the current one.
            if (it < 0) IdKeys.window() - START_BACK_WINDOWS else it
        }
        val body = mapOf(
            "v" to 1, "kind" to "chain_rows", "account" to account,
            "after" to after, "ts" to System.currentTimeMillis() / 1000
        )
        val reply = Telemetry.post(ROWS_URL, Telemetry.signedBody(ctx, account, body))
            ?: return
        if (reply.code != 200) {
            Telemetry.upload(
                ctx, "bird_chain_rows", false,
                "HTTP ${reply.code} ${reply.body.take(100)}"
            )
            return
        }
        val resp = JSONObject(reply.body)
        val arr = resp.optJSONArray("rows")
        val rows = buildList {
            for (i in 0 until (arr?.length() ?: 0)) {
                val r = arr!!.getJSONObject(i)
                add(
                    Triple(
                        r.getString("cell"),
                        r.getLong("window"),
                        r.getString("metric") to r.getLong("value")
                    )
                )
            }
        }
        val entries = entries(rows) {
            CoverageSubmitter.chainCell(ctx, it, false)
        }
        if (entries.size > MAX_ENTRIES) {
            Log.i(TAG, "${entries.size} entries; this round sends all of this page")
        }

        val seed = Telemetry.seatSeedForChain(ctx)
        val device = "birds-${Telemetry.deviceId(ctx)}"
        for (e in entries) {
            // Stays null if the engine never runs the lambda, which is then handled like being
            // offline.
            var response: Telemetry.HttpResult? = null
            val engine = DeviceSync.engine(ctx)
            val r = engine.submit(device) { sub, txId ->
                val message = SensorSummaryWire.message(
                    "hone", device, sk, "", e.cell, e.window, e.metrics, sub, txId
                )
                val payload = SensorSummaryWire.body(
                    device, sk, "", e.cell, e.window, e.metrics,
                    Canonical.hex(Canonical.sign(seed, message)), sub, txId
                )
                response = Telemetry.post(CHAIN_URL, payload)
                // When there is no response, the engine gets code 0 and an empty body.
                DeviceSyncEngine.Post(response?.code ?: 0, response?.body ?: "")
            }
            if (r == DeviceSyncEngine.Outcome.Paused) {
                Telemetry.skipped(
                    ctx,
                    "bird_chain",
                    "device history doesn't match the chain: paused"
                )
                // Every early return skips the cursor update below, so the same page is fetched
                // again next round.
                return
            }
            val res = response
            if (res == null || res.code == 429 || res.code >= 500) {
                // No response, rate limit or server error: stop this round.
                val why = res?.let { "HTTP ${it.code}" } ?: "offline"
                Telemetry.upload(ctx, "bird_chain", false, why)
                return
            }
            val ok = res.code in 200..299 &&
                runCatching {
                    // A 2xx reply counts only if its JSON has accepted=true. A body that fails to
                    // parse counts as rejected.
                    JSONObject(res.body).optBoolean("accepted")
                }.getOrDefault(false)
            val why = if (ok) null else "HTTP ${res.code} ${res.body.take(100)}"
            Telemetry.upload(ctx, "bird_chain", ok, why)
            // Not an active provider: nothing further would be accepted.
            if (!ok && res.body.contains("not active")) return
            Thread.sleep(PACE_MS)
        }
        // Advance past the returned page.
        sp.edit()
            .putLong("after", maxOf(after, resp.optLong("upto", after)))
            .apply()
        Log.i(
            TAG,
            "bird chain round: ${entries.size} entries up to window ${resp.optLong("upto")}"
        )
    }

    // True once bird earning has started: a positive start epoch at or below the tip.
    fun gateOpen(tip: Long, birdFrom: Long): Boolean = birdFrom in 1..tip

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("hone_bird_chain", Context.MODE_PRIVATE)
}
