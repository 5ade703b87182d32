package network.hone.app.birds

import android.content.Context
import android.util.Log
import java.io.File
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import org.json.JSONObject

/** Which species are plausible at the current map cell: a per-cell species list fetched from the server, cached on disk, and matched on-device. Detections need 0.5 when listed, 0.85 when not listed, and 0.7 while no list is known. Lookups key by latin name. */
object Range {
    const val MIN_UNKNOWN = 0.7f
    const val MIN_IN_RANGE = 0.5f
    const val MIN_RARE = 0.85f
    private const val TTL_MS = 30L * 24 * 3600 * 1000

    @Volatile private var names: Set<String>? = null   // latin set; null until known
    @Volatile private var cell: String? = null
    @Volatile private var fetching: String? = null

    fun allowed(ctx: Context, latin: String, p: Float): Boolean {
        val s = current(ctx) ?: return p >= MIN_UNKNOWN
        return if (latin in s) p >= MIN_IN_RANGE else p >= MIN_RARE
    }

    /** True only when a species list is known and does not include [latin]. */
    fun isRare(ctx: Context, latin: String): Boolean = current(ctx)?.let { latin !in it } ?: false

    /** The set for the current place. Never blocks on the network. */
    fun current(ctx: Context): Set<String>? {
        // With no fix or no cell, the last known set is kept.
        val fix = SightingsEngine.lastFix() ?: return names
        val c = Cells.cell(fix.latitude, fix.longitude, 3) ?: return names
        // Disk is read only when the coarse cell changes; otherwise the cached set is returned.
        synchronized(this) {
            if (c != cell) {
                cell = c
                names = load(ctx, c)
                if (names == null) fetch(ctx.applicationContext, c)
            }
        }
        return names
    }

    private fun file(ctx: Context, c: String) = File(ctx.filesDir, "birds/range2_$c.json")

    private fun load(ctx: Context, c: String): Set<String>? = runCatching {
        val f = file(ctx, c)
        // A file older than 30 days counts as missing and leads to a refetch.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > TTL_MS) return null
        val a = JSONObject(f.readText()).getJSONArray("species")
        (0 until a.length()).map { a.getString(it) }.toSet()
    }.getOrNull()

    private fun fetch(ctx: Context, c: String) {
        if (fetching == c) return
        fetching = c
        // Runs off the caller's thread so current() returns at once.
        Thread {
            runCatching {
                val body = BirdsSync.getJson("/range?cell=$c", 600_000)
                val f = file(ctx, c)
                f.parentFile?.mkdirs()
                f.writeText(body)
                // Published only if the user is still in this cell, so a late reply for an old
                // cell does not replace the current list; the lock keeps a move from slipping in
                // between the check and the write.
                synchronized(this@Range) { if (cell == c) names = load(ctx, c) }
                Log.i("HoneBirds", "range $c: ${names?.size} species")
            }.onFailure { Log.w("HoneBirds", "range $c failed: ${it.message}") }
            // Cleared even after failure; the same cell is fetched again only after current()
            // moves to another cell and back.
            fetching = null
        }.start()
    }
}
