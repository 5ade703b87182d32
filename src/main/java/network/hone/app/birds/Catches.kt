package network.hone.app.birds

import android.content.Context
import android.location.LocationManager
import android.util.Log
import java.io.File
import java.net.URLEncoder
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import network.hone.app.home.HomeState
import network.hone.app.sightings.Cells
import network.hone.app.sound.Detection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catch records plus a sequential evidence test: per-call log-odds accumulate
 * against the species' prior, and the species is caught once enough calls have
 * landed and the evidence clears what the prior demands.
 */
object Catches {
    data class Catch(val t: Long, val name: String)

    private val file = { ctx: Context -> File(File(ctx.filesDir, "hone-node/sound").also { it.mkdirs() }, "catches.jsonl") }
    private val log = { ctx: Context -> File(File(ctx.filesDir, "hone-node/sound").also { it.mkdirs() }, "encounters.jsonl") }

    const val WINDOW_MS = 120_000L
    /** A catch needs at least this many calls. */
    const val MIN_CALLS = 3

    const val CALL_FLOOR = 0.30f

    data class Prior(val kind: String, val priorP: Double, val t: Double, val areaP: Double, val status: String?, val source: String)
    /** Prior cache keyed by "cell|latin", with the time it was fetched. */
    private val priors = HashMap<String, Pair<Long, Prior>>()

    /** Two calls whose embeddings are closer than this look like one recording played back. */
    private const val REPLAY_SIM = 0.985f

    fun looksReplayed(calls: List<Detection>): Boolean {
        val embs = calls.mapNotNull { it.emb }

        // Every pair of embeddings is compared. Calls without an embedding are ignored, so fewer
        // than two embeddings never look replayed.
        for (i in embs.indices) for (j in i + 1 until embs.size)
            if (cos(embs[i], embs[j]) > REPLAY_SIM)
                return true

        return false
    }

    private fun cos(a: FloatArray, b: FloatArray): Float {
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (k in a.indices) { dot += a[k] * b[k]; na += a[k] * a[k]; nb += b[k] * b[k] }
        // A zero vector has similarity 0, so it never counts as a replay.
        return if (na == 0.0 || nb == 0.0) 0f else (dot / sqrt(na * nb)).toFloat()
    }

    fun record(ctx: Context, latin: String, conf: Float, unlikely: Boolean) {
        runCatching {
            file(ctx).appendText(JSONObject().put("t", System.currentTimeMillis()).put("name", latin)
                .put("conf", conf.toDouble()).put("unlikely", unlikely).toString() + "\n")
        }
    }

    fun all(ctx: Context): List<Catch> {
        val f = file(ctx); if (!f.exists()) return emptyList()
        // Lines that fail to parse are skipped rather than failing the whole read.
        return f.readLines().mapNotNull { runCatching { JSONObject(it).run { Catch(getLong("t"), getString("name")) } }.getOrNull() }
    }

    fun count(ctx: Context, latin: String) = all(ctx).count { it.name == latin }

    // ── the sequential test's prior ──

    /** Fallback prior probability per range/season kind. */
    private val PRIOR_P = mapOf("in_season" to 0.20, "off_season" to 0.03, "unknown" to 0.05, "out" to 0.003)

    /** The species' prior at the current (or home) cell: asked from the indexer,
     * falling back to local range membership; cached for 6 h per cell and species. */
    fun prior(ctx: Context, latin: String): Prior {
        val prefs = ctx.getSharedPreferences("hone_birds", 0)
        val loc = HomeState.fixOrHome(ctx) ?: runCatching {
            val lm = ctx.getSystemService(LocationManager::class.java)
            listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .asSequence().mapNotNull { runCatching { lm?.getLastKnownLocation(it) }.getOrNull() }.firstOrNull()
        }.getOrNull()
        // When there is no location at all, the saved home coordinates are used instead.
        val cell = loc?.let { Cells.cell(it.latitude, it.longitude, 7) }
            ?: if (prefs.contains("home_lat"))
                Cells.cell(prefs.getFloat("home_lat", 0f).toDouble(), prefs.getFloat("home_lon", 0f).toDouble(), 7)
            else null
        val key = "$cell|$latin"
        // Entries stay valid for 6 h. When no cell is known, the key starts with "null", so those
        // lookups share one entry per species.
        priors[key]?.let { (t, p) -> if (System.currentTimeMillis() - t < 6 * 3600_000L) return p }
        val p = runCatching {
            // Without a cell there is nothing to ask the indexer, so the local fallback below is
            // used.
            if (cell == null) error("no fix")
            val j = JSONObject(BirdsSync.getJson(
                "/catch_prior?cell=$cell&latin=${URLEncoder.encode(latin, "UTF-8")}", 8000))
            var kind = j.getString("kind")
            var pp = j.getDouble("prior_p")
            // The indexer's "unknown" is refined by the local range list when one exists. Its
            // prior_p is then replaced by the fallback for the new kind.
            if (kind == "unknown") Range.current(ctx)?.let {
                kind = if (latin in it) "in_season" else "out"
                pp = PRIOR_P.getValue(kind)
            }
            val areaP = j.optDouble("area_p", 0.0)
            Prior(kind, pp, j.optDouble("T", DEFAULT_T), areaP, if (j.isNull("status")) null else j.optString("status"), "indexer")
        }.getOrElse {
            Log.w("HoneCatch", "prior from indexer failed: ${it.message}")
            // A null here means no range list is available, which maps to "unknown".
            val inR = Range.current(ctx)?.contains(latin)
            val kind = if (inR == true) "in_season" else if (inR == false) "out" else "unknown"
            Prior(kind, PRIOR_P.getValue(kind), DEFAULT_T, 0.0, null, "local")
        }
        priors[key] = System.currentTimeMillis() to p
        Log.i("HoneCatch", "prior $latin: ${p.kind} ${p.priorP} area ${p.areaP} (${p.source})")
        return p
    }

    private const val DEFAULT_T = 1.5
    private const val CATCH_P = 0.90
    private const val MIN_EVIDENCE = 1.5
    /** Evidence added for every call on top of its tempered log-odds. */
    private const val EVENT_BASE = 0.8

    /** Sums each call's tempered log-odds against the prior's log-odds; the need is
     * the log-odds gap to CATCH_P, but never below MIN_EVIDENCE. */
    fun score(calls: List<Detection>, pr: Prior): Score {
        val absent = pr.kind == "out"
        // An "out" species keeps its own prior. Otherwise the area probability can raise the prior
        // but never lower it.
        val p0 = if (absent) pr.priorP else maxOf(pr.priorP, pr.areaP)
        val l0 = logit(p0)
        // Each call adds its log-odds divided by T, plus EVENT_BASE. With T 1.5, conf 0.9 adds
        // about 2.27, conf 0.5 adds 0.8, and conf 0.3 adds only about 0.24. Conf below 0.5
        // subtracts log-odds, so weak calls can lower the total.
        val raw = calls.sumOf { (logit(it.conf.toDouble()) / pr.t) + EVENT_BASE }
        // The need is the log-odds gap from the prior to CATCH_P. For example, ln 9 ≈ 2.20 minus
        // ln 0.25 ≈ −1.39 gives 3.58 for in_season, and an "out" prior of 0.003 gives about 8.0. A
        // prior of 0.8 would leave a gap of only 0.81, so MIN_EVIDENCE raises it to 1.5.
        val need = maxOf(logit(CATCH_P) - l0, MIN_EVIDENCE)
        // Fill is the smaller of call-count progress and evidence progress. Negative evidence
        // clamps it to 0.
        val fill = minOf(calls.size / MIN_CALLS.toFloat(), (raw / need).toFloat()).coerceIn(0f, 1f)
        // p is the posterior after adding the evidence to the prior's log-odds. Caught still
        // requires both MIN_CALLS and the evidence threshold.
        return Score(calls.size, raw, need, sigmoid(l0 + raw), fill,
            calls.size >= MIN_CALLS && raw >= need)
    }

    /** Appends one encounter with its score, prior and rounded call confidences to the encounter log. */
    fun logOutcome(ctx: Context, startedAt: Long, target: String?, species: String?, outcome: String, seen: Int,
                   s: Score?, pr: Prior?, confs: List<Float>) {
        runCatching {
            val f = log(ctx)
            val j = JSONObject().put("t0", startedAt).put("t1", System.currentTimeMillis())
                .put("target", target).put("species", species).put("outcome", outcome).put("calls_seen", seen)
                .put("calls", s?.calls ?: 0)
                .put("evidence", s?.let { Math.round(it.evidence * 100) / 100.0 })
                .put("need", s?.let { Math.round(it.need * 100) / 100.0 })
                .put("p", s?.let { Math.round(it.p * 1000) / 1000.0 })
                .put("kind", pr?.kind)
                .put("area_p", pr?.areaP)
                .put("T", pr?.t)
                .put("prior_src", pr?.source)
            val rounded = confs.map { Math.round(it * 100) / 100.0 }
            f.appendText(j.put("confs", JSONArray(rounded)).toString() + "\n")
        }
    }

    /** Outcome counts overall and for the last 7 days, plus the mean logged evidence. */
    fun stats(ctx: Context): Map<String, Any> {
        val f = log(ctx)
        if (!f.exists()) return mapOf("total" to 0)
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 3600_000L
        val outcomes = HashMap<String, Int>()
        val recent = HashMap<String, Int>()
        var evSum = 0.0
        var evN = 0
        f.forEachLine { l ->
            runCatching {
                val j = JSONObject(l)
                val o = j.getString("outcome")
                outcomes[o] = (outcomes[o] ?: 0) + 1
                // "Recent" is judged by the encounter's start time.
                if (j.getLong("t0") >= weekAgo) recent[o] = (recent[o] ?: 0) + 1
                if (!j.isNull("evidence")) {
                    evSum += j.getDouble("evidence")
                    evN++
                }
            }
        }
        return mapOf(
            "total" to outcomes.values.sum(),
            "outcomes" to outcomes,
            "last_7d" to recent,
            "mean_evidence" to if (evN > 0) Math.round(evSum / evN * 100) / 100.0 else null,
        ).filterValues { it != null }.mapValues { it.value!! }
    }

    /** Log-odds ↔ probability; logit clamps p away from 0 and 1. */
    private fun logit(p: Double): Double { val x = p.coerceIn(1e-6, 0.999999); return ln(x / (1 - x)) }
    private fun sigmoid(x: Double) = 1.0 / (1.0 + exp(-x))

    data class Score(val calls: Int, val evidence: Double, val need: Double, val p: Double, val fill: Float, val caught: Boolean)
}
