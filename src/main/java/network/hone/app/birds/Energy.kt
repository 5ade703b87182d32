package network.hone.app.birds

import android.content.Context
import android.content.SharedPreferences
import network.hone.app.sound.SoundSensing
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local energy budget: today's computed energy minus the logged spends.
 *
 *   focus 10 — force sound sensing on for an hour
 *   nearby 5 — a fresh read of what's around you (cached an hour)
 *   challenge 20
 */
object Energy {
    const val FOCUS = 10
    const val NEARBY = 5
    const val CHALLENGE = 20
    const val FOCUS_MS = 60L * 60 * 1000

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("hone_energy", Context.MODE_PRIVATE)

    /** Total energy spent, summed from the local spend log. */
    fun spent(ctx: Context): Int = runCatching {
        // A log that fails to parse counts as nothing spent.
        val arr = JSONArray(prefs(ctx).getString("spent", "[]"))
        var s = 0
        for (i in 0 until arr.length()) s += arr.getJSONObject(i).getInt("cost")
        s
    }.getOrDefault(0)

    /**
     * Clamped so spends above the computed energy read as 0, never negative.
     */
    fun available(ctx: Context): Int =
        (Today.compute(ctx).energy - spent(ctx)).coerceAtLeast(0)

    @Synchronized
    fun spend(ctx: Context, what: String, cost: Int): Boolean {
        // The balance check and the append share this lock, so two concurrent spends can't both
        // pass on the same balance.
        if (available(ctx) < cost) return false
        // A log that fails to parse is replaced by a new array, dropping its earlier entries.
        val arr = runCatching { JSONArray(prefs(ctx).getString("spent", "[]")) }.getOrDefault(JSONArray())
        arr.put(JSONObject().put("t", System.currentTimeMillis()).put("what", what).put("cost", cost))
        prefs(ctx).edit().putString("spent", arr.toString()).apply()
        return true
    }

    fun focusUntil(ctx: Context): Long = prefs(ctx).getLong("focus_until", 0)

    fun startFocus(ctx: Context): Boolean {
        // A call during an active window neither charges nor extends it.
        if (System.currentTimeMillis() < focusUntil(ctx)) return true   // already lit — don't double-charge
        if (!spend(ctx, "focus", FOCUS)) return false
        val until = System.currentTimeMillis() + FOCUS_MS
        prefs(ctx).edit().putLong("focus_until", until).apply()
        SoundSensing.paidFocusUntilMs = until
        return true
    }

    /** Copies the stored focus end into SoundSensing. */
    fun restore(ctx: Context) {
        SoundSensing.paidFocusUntilMs = focusUntil(ctx)
    }

    /**
     * Specific birds around (top [NEARBY] by presence). A cached list younger
     * than an hour is served free; a fresh read costs [NEARBY] energy and is
     * cached. Empty reads are not charged.
     */
    fun nearby(ctx: Context): List<BirdsSync.Around>? {
        val cached = prefs(ctx).getString("nearby", null)?.let {
            runCatching {
                val o = JSONObject(it)
                // A cache older than an hour counts as missing and forces a paid read.
                if (System.currentTimeMillis() - o.getLong("t") > 60 * 60 * 1000) null
                else o.getJSONArray("rows").let { arr ->
                    (0 until arr.length()).map { i -> arr.getJSONObject(i) }.map { r ->
                        BirdsSync.Around(r.getString("latin"), r.getString("status"), r.getDouble("p"), r.optInt("listeners"))
                    }
                }
            }.getOrNull()
        }
        if (cached != null) return cached
        val rows = BirdsSync.around(ctx)
            ?: return null
        val top = rows
            .filter { it.status != "No longer heard" }
            .sortedByDescending { it.p }
            .take(NEARBY)
        // Empty results are neither charged nor cached, so the next call reads again.
        if (top.isEmpty()) return top
        if (!spend(ctx, "nearby", NEARBY)) return null   // can't afford a fresh read
        prefs(ctx).edit().putString("nearby", JSONObject().put("t", System.currentTimeMillis())
            .put("rows", JSONArray(top.map { org.json.JSONObject()
                .put("latin", it.latin).put("status", it.status).put("p", it.p).put("listeners", it.listeners) })).toString()).apply()
        return top
    }
}
