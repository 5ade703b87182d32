package network.hone.app.birds

import android.content.Context
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import network.hone.app.sightings.Cells
import org.json.JSONObject

/** Spot records and the 7-day challenge for a cell. A record is
 *  mornings × species. */
object Spots {

    const val CHALLENGE_DAYS = 7
    private const val DAY_MS = 86_400_000L
    private const val CLOSE_FIX_M = 50.0

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("hone_spots", Context.MODE_PRIVATE)

    /**
     * First 12 hex characters (48 bits) of SHA-256, compared against the server's keeper_hash.
     */
    private fun hash(s: String) = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }.take(12)

    /** Spots near here, fetched live from the server. Null when no cell can
     *  be computed or the fetch fails. */
    data class Spot(
        val cell: String, val lat: Double, val lon: Double,
        val kinds: Int, val listeners: Int,
        val keeper: String?, val keeperIsMe: Boolean,
        val keeperMornings: Int, val keeperKinds: Int,
    )
    fun near(ctx: Context, lat: Double, lon: Double): List<Spot>? {
        val cell = Cells.cell(lat, lon, 7) ?: return null
        // Null without an account, so keeperIsMe is then always false.
        val me = BirdsSync.account(ctx)?.let(::hash)
        return try {
            val arr = JSONObject(BirdsSync.getJson("/spots?cell=$cell")).getJSONArray("spots")
            (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            Spot(
                cell = s.getString("spot"), lat = s.getDouble("lat"), lon = s.getDouble("lon"),
                kinds = s.getInt("kinds"), listeners = s.getInt("listeners"),
                keeper = if (s.isNull("keeper")) null else s.getString("keeper"),
                keeperIsMe = me != null && s.optString("keeper_hash") == me,
                keeperMornings = s.getInt("keeper_mornings"),
                keeperKinds = s.getInt("keeper_kinds"),
            )
        }
        } catch (_: Throwable) { null }
    }

    /** Your own record in a cell, from your own ledger: distinct mornings
     *  (04:00–09:59) and species heard there with a close fix. */
    data class Mine(val mornings: Int, val kinds: Int) { val score get() = mornings * kinds }
    /**
     * Defaults to the last 30 days. Score example: 3 mornings × 4 species = 12.
     */
    fun mine(ctx: Context, cell: String, since: Long = System.currentTimeMillis() - 30L * DAY_MS): Mine {
        val zone = ZoneId.systemDefault()
        val mornings = mutableSetOf<Long>()
        val kinds = mutableSetOf<String>()
        for (h in Birds.heard(ctx)) {
            if (h.t < since || h.lat == null || h.lon == null) continue
            if (!Birds.counts(ctx, h)) continue
            // A fix with no accuracy counts as 999 m, so it is excluded.
            if ((h.acc ?: 999.0) > CLOSE_FIX_M) continue
            // Records are kept on level-9 cells. near() looks up level 7.
            if (Cells.cell(h.lat!!, h.lon!!, 9) != cell) continue
            kinds += h.name
            val local = Instant.ofEpochMilli(h.t).atZone(zone)
            // Hours 4..9 cover 04:00–09:59 local time. Several hears on one day count as one
            // morning, but species count at any hour.
            if (local.hour in 4..9) mornings += local.toLocalDate().toEpochDay()
        }
        return Mine(mornings.size, kinds.size)
    }

    /** When the challenge on a cell ends (epoch ms), 0 if none was started. */
    fun challengeEnds(ctx: Context, cell: String): Long = prefs(ctx).getLong("ends_$cell", 0)
    /** Start challenging `cell` (costs energy); true if already running or
     *  started, false if unaffordable. */
    fun challenge(ctx: Context, cell: String): Boolean {
        // A running challenge returns true without spending energy again.
        if (System.currentTimeMillis() < challengeEnds(ctx, cell)) return true
        if (!network.hone.app.birds.Energy.spend(ctx, "challenge:$cell", Energy.CHALLENGE))
            return false
        prefs(ctx).edit()
            .putLong("ends_$cell", System.currentTimeMillis() + CHALLENGE_DAYS * DAY_MS).apply()
        return true
    }

}
