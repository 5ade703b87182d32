/*
 * Records device finds and keeps the last known state of each signed device, both as JSON files in
 * the app's private hone-node directory. add appends one JSON line per batch and trims the log
 * every 200th call, dropping lines older than a week and keeping at most 20,000; read parses back
 * entries no older than a given time. seen updates an in-memory map, loaded from disk on first
 * use, and rewrites the whole state file; known reads that file fresh each time. Only add and seen
 * are synchronized on the object.
 */
package network.hone.app.data

import android.content.Context
import android.os.SystemClock
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.HashMap

/** Локальный журнал находок от устройств. Файл приват приложения
 *  (`hone-node/flipper_log.jsonl`), каждая строка — JSON: время,
 *  устройство, группа, число, хэш пакета и сота. Соту берём из последнего
 *  фикса приложения, если он не старше часа. Файл сам подрезается
 *  (всё старше недели — вон; остаются не больше 20k последних строк). */
object FlipperLog {
    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    private const val KEEP_MS = 7L * 86_400_000L
    private const val MAX_LINES = 20_000

    private fun logFile(ctx: Context) = File(File(ctx.filesDir, "hone-node"), "flipper_log.jsonl")
    private fun knownFile(ctx: Context) = File(File(ctx.filesDir, "hone-node"), "flipper_known.json")

    /**
     * Lives only in memory, so after a restart the first trim comes on the 200th add of the new
     * process.
     */
    private var adds = 0

    @Synchronized
    fun add(ctx: Context, dev: String, group: String, n: Int, batchHash: String) {
        val fix = SightingsEngine.lastFix()
        // 3,600,000,000,000 ns is one hour, measured on the elapsed-realtime clock, so changing
        // the wall clock does not make a fix count as fresh or stale.
        val cell = if (fix != null &&
            SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos < 3_600_000_000_000L
        ) Cells.cell(fix.latitude, fix.longitude, 9) else null
        val o = JSONObject()
            .put("t", System.currentTimeMillis())
            .put("d", dev).put("g", group).put("n", n)
            .put("h", batchHash.take(12))
        if (cell != null) o.put("c", cell)
        // Any write or trim failure is swallowed, so the entry is lost without notice.
        runCatching {
            val f = logFile(ctx); f.parentFile?.mkdirs()
            f.appendText(o.toString() + "\n")
            // подрезка — не на каждый чих, а раз в 200 записей
            if (++adds % 200 == 0) trim(f)
        }
    }

    private fun trim(f: File) {
        val cutoff = System.currentTimeMillis() - KEEP_MS
        // A line whose "t" can't be parsed counts as false and is dropped along with expired ones.
        val lines = f.readLines().filter { runCatching { JSONObject(it).getLong("t") >= cutoff }.getOrDefault(false) }
        // For example, 20,150 fresh lines keep the newest 20,000 and lose the oldest 150.
        val kept = if (lines.size > MAX_LINES) lines.takeLast(MAX_LINES) else lines
        f.writeText(kept.joinToString("") { it + "\n" })
    }

    /** Записи не старше `sinceMs`; битые строки пропускаются. */
    fun read(ctx: Context, sinceMs: Long): List<Entry> = runCatching {
        val f = logFile(ctx); if (!f.exists()) return emptyList()
        f.readLines().mapNotNull { line ->
            runCatching {
                val o = JSONObject(line)
                // Old lines become null and are skipped by mapNotNull; a line with no "t" throws
                // and is skipped the same way.
                if (o.getLong("t") < sinceMs) return@runCatching null
            Entry(
                t = o.getLong("t"),
                dev = o.optString("d"), group = o.optString("g"),
                n = o.optInt("n"),
                cell = o.optString("c").ifEmpty { null },
                id = o.optString("h"),
            )
        }.getOrNull() }
    }.getOrDefault(emptyList())

    data class Entry(
        val t: Long, val dev: String, val group: String,
        val n: Int, val cell: String?, val id: String,
    )

    /** Последнее известное состояние увиденного устройства, сохраняемое
     *  в `hone-node/flipper_known.json`. */
    data class Known(
        val id: String, val owner: String, val battery: Int,
        val extPower: Boolean, val paused: Boolean,
        val caps: List<String>, val lastSeenMs: Long, val rssi: Int,
    )

    /**
     * Filled once from disk on the first seen call and reused after that.
     */
    private var cache: MutableMap<String, Known>? = null
    /**
     * Kept only in memory, so the first sighting of each device after a restart always writes.
     */
    private val savedAt = HashMap<String, Long>()

    @Synchronized
    fun seen(ctx: Context, d: HoneDevice) {
        if (!d.signatureOk) return
        // если батарея, питание и пауза не изменились, на диск пишем
        // не чаще раза в минуту на устройство.
        val m = cache ?: known(ctx).associateBy { it.id }.toMutableMap().also { cache = it }
        val prev = m[d.deviceId]
        // Example: same battery, power and pause, last saved at 100,000 ms and now seen at 150,000
        // ms gives 50,000 < 60,000, so nothing is written. A change in rssi, owner or caps alone
        // never forces a write.
        if (prev != null && prev.battery == d.batteryPct && prev.extPower == d.extPower &&
            prev.paused == d.paused && d.lastSeenMs - (savedAt[d.deviceId] ?: 0L) < 60_000) return
        savedAt[d.deviceId] = d.lastSeenMs
        m[d.deviceId] = Known(d.deviceId, d.owner, d.batteryPct, d.extPower, d.paused,
            d.caps, d.lastSeenMs, d.rssi)
        // The file is rebuilt from every device in the map, not just the one updated.
        val arr = JSONArray()
        m.values.forEach { k -> arr.put(JSONObject()
            .put("id", k.id).put("owner", k.owner).put("battery", k.battery)
            .put("ext", k.extPower).put("paused", k.paused)
            .put("caps", JSONArray(k.caps))
            .put("seen", k.lastSeenMs).put("rssi", k.rssi)) }
        runCatching {
            knownFile(ctx).also { it.parentFile?.mkdirs() }.writeText(arr.toString())
        }
    }

    fun known(ctx: Context): List<Known> = runCatching {
        val f = knownFile(ctx); if (!f.exists()) return emptyList()
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val caps = o.optJSONArray("caps")
            // A missing battery is read as -1.
            Known(o.getString("id"), o.optString("owner"), o.optInt("battery", -1),
                o.optBoolean("ext"), o.optBoolean("paused"),
                caps?.let { (0 until it.length()).map(it::getString) } ?: emptyList(),
                o.optLong("seen"), o.optInt("rssi"))
        }
    }.getOrDefault(emptyList())
}
