/*
 * Feeds species detections and their embeddings into a lazily opened Voiceprints library, then
 * appends its result and any drained events as JSON lines to a capped log under filesDir. The
 * library gets a single open attempt per process, and a failure leaves every later call without
 * it. observe and export are synchronized on the object and share the location, save-timer and
 * line-count state. export saves the library and returns its candidates together with the last
 * 1000 log lines.
 */
package network.hone.app.sound

import android.content.Context
import android.util.Log
import java.io.File
import java.util.TimeZone
import network.hone.app.sightings.SightingsEngine
import org.json.JSONArray
import org.json.JSONObject

object VoiceprintShadow {
    private const val TAG = "VoiceprintShadow"
    private const val LOG_MAX = 4000
    @Volatile private var vp: Voiceprints? = null
    @Volatile private var tried = false
    private var lastLoc = 0L
    private var lastSave = 0L
    private var located = false

    private const val LOC_EVERY_MS = 10 * 60_000L
    private const val SAVE_EVERY_MS = 5 * 60_000L
    /**
     * -1 means the file's lines are not counted yet; the first append counts them from disk.
     */
    private var logLines = -1

    /**
     * Returns the cached instance; after one failed attempt it returns null without retrying, so
     * observe does nothing.
     */
    private fun open(ctx: Context): Voiceprints? {
        vp?.let { return it }
        if (tried) return null
        tried = true
        vp = runCatching { Voiceprints.open(ctx) }
            .onFailure { Log.w(TAG, "open failed", it) }.getOrNull()
        Log.i(TAG, "voiceprints ${if (vp != null) "on (shadow)" else "unavailable"}")
        return vp
    }

    private fun logFile(ctx: Context) =
        File(ctx.filesDir, "hone-node/sound/voiceprint-shadow.jsonl")

    @Synchronized
    fun observe(ctx: Context, species: String, emb: FloatArray, tMs: Long, conf: Float) {
        val v = open(ctx) ?: return
        runCatching {
            val now = System.currentTimeMillis()
            // Location is pushed on every call until a setLocation succeeds, then at most every 10
            // minutes; a null fix leaves lastLoc unchanged, so the next call retries.
            if (!located || now - lastLoc > LOC_EVERY_MS) {
                SightingsEngine.lastFix()?.let { loc ->
                    val tz = TimeZone.getDefault().getOffset(now) / 60_000
                    // Once true, a later failed setLocation does not clear located.
                    located = v.setLocation(loc.latitude, loc.longitude, tz) || located
                    lastLoc = now
                }
            }
            val obs = v.observe(species, emb, tMs, conf)
            val sb = StringBuilder()
            if (obs != null) {
                sb.append(
                    JSONObject()
                        .put("t", tMs).put("sp", species).put("conf", Math.round(1000 * conf) / 1000.0)
                        .put("bird_id", obs.opt("bird_id")).put("likelihood", obs.opt("likelihood"))
                        .put("new_cluster", obs.opt("new_cluster"))
                        .toString(),
                ).append('\n')
            }
            val events = v.drainEvents()
            for (i in 0 until events.length()) {
                // Events are stamped with wall-clock now, not the detection time tMs.
                sb.append(JSONObject().put("t", now).put("event", events.get(i)).toString()).append('\n')
            }
            if (sb.isNotEmpty()) appendLog(ctx, sb.toString())
            // Saves at most every 5 minutes; lastSave starts at 0, so the first observe saves.
            if (now - lastSave > SAVE_EVERY_MS) { v.save(); lastSave = now }
        }.onFailure { Log.w(TAG, "observe failed", it) }
    }

    private fun appendLog(ctx: Context, s: String) {
        val f = logFile(ctx)
        f.parentFile?.mkdirs()
        f.appendText(s)
        if (logLines < 0) {
            logLines = runCatching {
                f.useLines { it.count() }
            }.getOrDefault(0)
        } else logLines += s.count { it == '\n' }
        // Above 8000 lines the file is rewritten with its last 4000, so it stays between 4000 and
        // 8000 lines.
        if (logLines > LOG_MAX * 2) {
            val keep = f.readLines().takeLast(LOG_MAX)
            f.writeText(keep.joinToString("\n", postfix = "\n"))
            logLines = keep.size
        }
    }

    @Synchronized
    fun export(ctx: Context): String {
        val v = open(ctx)
        v?.save()
        val log = JSONArray()
        runCatching {
            val f = logFile(ctx)
            // A line cut short (e.g. by a crash during an append) is skipped, not the rest.
            if (f.exists()) f.readLines().takeLast(1000).forEach { l -> runCatching { log.put(JSONObject(l)) } }
        }
        // With no library, library is false and candidates is empty.
        return JSONObject()
            .put("mode", "shadow")
            .put("exported_at", System.currentTimeMillis())
            .put("library", v != null)
            .put("located", located)
            .put("candidates", v?.candidates() ?: JSONArray())
            .put("recent", log)
            .toString(2)
    }
}
