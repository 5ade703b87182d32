package network.hone.app.station

import android.content.Context
import network.hone.app.birds.Range
import network.hone.app.sound.Perch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max

/*
 * Station pipeline — one mic feed, three jobs:
 *
 *  1. Each 5 s frame is classified by Perch; a frame whose human/speech
 *     score passes the threshold is discarded outright, the rest is
 *     scored for species above the detection bar that pass the range check.
 *  2. Per 15-min window → one JSON report line per station appended to
 *     reports.jsonl in the station's data dir. No audio is kept.
 *  3. Detected species are logged to detections.jsonl and handed to
 *     Engagement.
 */
class StationPipeline(
    private val ctx: Context,
    private val station: Station,
    inRate: Int,
) {

    /**
     * Perch runs at 32 kHz, so capture at any other rate is converted before framing.
     */
    private val resampler = LinearResampler(inRate, SR)
    private val buf = FloatArray(WIN)
    private var fill = 0

    private class Win(val index: Long) {
        var frames = 0
        var human = 0
        val species = HashMap<String, Pair<Float, Int>>() // name -> (best conf, frames)
        val blockDb = ArrayList<Double>()
        var peak = -200.0
    }

    private var win = Win(System.currentTimeMillis() / WINDOW_MS)

    fun feed(pcm: FloatArray) {
        var off = 0
        val r = resampler.process(pcm)
        while (off < r.size) {
            val n = minOf(r.size - off, buf.size - fill)
            r.copyInto(buf, fill, off, off + n)
            fill += n
            if (fill == buf.size) {
                // The copy is required because buf is refilled at once, while the analyzer works
                // on its own array.
                StationAnalyzer.submit(ctx, this, buf.copyOf())
                fill = 0
                buf.fill(0f)
            }
            off += n
        }
    }

    fun busyDropped() {
        Stations.update(station.id) { it.copy(busyDropped = it.busyDropped + 1) }
    }

    /**
     * analyze and flush both swap win, so they lock on the same pipeline.
     */
    @Synchronized
    fun analyze(perch: Perch, frame: FloatArray) {
        val now = System.currentTimeMillis()
        // Windows are keyed by analysis time, not capture time. 15-min epoch windows mean index =
        // ms / 900000.
        val w = now / WINDOW_MS
        if (w != win.index) {
            closeWindow(win)
            win = Win(w)
        }
        val scores = perch.classify(frame)
        win.frames++
        val human = perch.humanIdx.maxOfOrNull { scores[it] } ?: 0f
        if (human > SPEECH_SCORE) {
            // Speech is discarded, never derived from.
            win.human++
            frame.fill(0f)
            Stations.update(station.id) {
                it.copy(frames = it.frames + 1, speechDropped = it.speechDropped + 1, lastFrameMs = now)
            }
            return
        }

        // Non-speech 5 s: loudness blocks (dBFS) + top species.
        for (i in 0 until FRAME / BLOCK) {
            var ss = 0.0
            for (j in i * BLOCK until (i + 1) * BLOCK) ss += frame[j].toDouble() * frame[j]
            // 50 blocks of 100 ms per frame. The 1e-12 keeps digital silence at -120 dBFS instead
            // of log(0).
            win.blockDb.add(10 * kotlin.math.log10(ss / BLOCK + 1e-12))
        }
        win.peak = max(win.peak, 20 * log10(frame.fold(0f) { m, x -> max(m, abs(x)) } + 1e-9))
        frame.fill(0f)

        // Only species at or above DETECT that pass Range are kept, at most the five highest.
        val top = scores.indices
            .filter { i ->
                perch.isSpecies[i] && scores[i] >= DETECT &&
                    Range.allowed(ctx, perch.names[i], scores[i])
            }
            .sortedByDescending { scores[it] }
            .take(5)
        for (i in top) {
            val name = perch.names[i]
            val prev = win.species[name]
            // Each entry keeps the best score seen in the window and the number of frames that
            // named it.
            win.species[name] = (maxOf(prev?.first ?: 0f, scores[i]) to (prev?.second ?: 0) + 1)
        }

        // Log the detections and hand them to Engagement.
        if (top.isNotEmpty()) {
            // A failed append is recorded; the Engagement calls below still run.
            runCatching {
                java.io.File(StationStore.dataDir(ctx, station.id), "detections.jsonl").appendText(
                    top.joinToString("") { i ->
                        org.json.JSONObject()
                            .put("t", now)
                            .put("name", perch.names[i])
                            .put("conf", Math.round(scores[i] * 1000) / 10.0)
                            .toString() + "\n"
                    },
                )
            }.onFailure { network.hone.app.telemetry.Telemetry.error(ctx, "station detections", it) }
            runCatching {
                // conf is a percent with one decimal: 0.8765 → 877 → 87.7.
                for (i in top) network.hone.app.engage.Engagement.onDetection(
                    ctx, perch.names[i], now, scores[i],
                )
            }
        }
        Stations.update(station.id) {
            it.copy(frames = it.frames + 1, birds = it.birds + top.size, lastFrameMs = now)
        }
    }

    /** Capture ending: flush the partial window so a short run still emits. */
    @Synchronized
    fun flush() {
        if (win.frames > 0) closeWindow(win)
        win = Win(System.currentTimeMillis() / WINDOW_MS)
    }

    // The window's only durable product: one JSON report line.
    private fun closeWindow(w: Win) {
        // A window with no analyzed frames writes no line.
        if (w.frames == 0) return
        val bd = w.blockDb.sorted()
        fun pct(p: Double) = if (bd.isEmpty()) null
        else Math.round(bd[((1 - p) * (bd.size - 1)).toInt()] * 10) / 10.0
        val report = JSONObject()
            .put("v", 1)
            .put("source", "station")
            .put("station", station.id)
            .put("tier", station.tier)
            .put("window", w.index)
            .put("model", "perch-v2-int8-litert@arm")
            .put("listen_seconds", w.frames * 5)
            .put("frames", w.frames)
            .put("frames_discarded_human", w.human)
            .put(
                "species",
                JSONArray().also { arr ->
                    w.species.entries.sortedByDescending { it.value.first }.forEach { (name, st) ->
                        arr.put(
                            JSONObject().put("name", name)
                                .put("conf_q8", (st.first * 255).toInt())
                                .put("frames", st.second),
                        )
                    }
                },
            )
            // No "tz": the window key is an index of UTC epoch windows.
            .put("noise", JSONObject().put("unit", "dBFS")
                .put("l90", pct(0.90) ?: JSONObject.NULL)
                .put("l50", pct(0.50) ?: JSONObject.NULL))
        runCatching {
            java.io.File(StationStore.dataDir(ctx, station.id), "reports.jsonl")
                .appendText(report.toString() + "\n")
        }.onFailure { network.hone.app.telemetry.Telemetry.error(ctx, "station report", it) }
    }

    companion object {
        const val WINDOW_MS = 15 * 60 * 1000L
        private const val SR = 32_000
        private const val WIN = 160_000
        private const val FRAME = 160_000
        private const val BLOCK = 3_200
        private const val SPEECH_SCORE = 0.05f
        private const val DETECT = 0.5f
    }
}
