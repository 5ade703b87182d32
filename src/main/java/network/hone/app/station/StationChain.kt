/*
 * check() skips work while the gate_ms timestamp is fresh, builds a seat id from the referrer and
 * Telemetry.seatPub, queries the node epoch and the seat's usefulness record, and writes one of
 * five status strings that state() later returns unchanged.
 */
package network.hone.app.station

import android.content.Context
import network.hone.app.account.AccountStore
import network.hone.app.data.ChainHttp
import network.hone.app.telemetry.Telemetry
import org.json.JSONObject

/**
 * Checks, at most every 30 minutes, whether this device's seat is registered
 * on the chain and its activation epoch has been reached, and stores the
 * result as the "gate" state.
 */
object StationChain {
    fun check(ctx: Context) {
        val prefs = ctx.getSharedPreferences("hone_stations", Context.MODE_PRIVATE)
        // gate_ms is written after failures too, so an unreachable chain is not retried for 30
        // minutes; a missing timestamp reads as 0, so a first call proceeds.
        if (System.currentTimeMillis() - prefs.getLong("gate_ms", 0L) < 30 * 60_000L) return

        val referrer = AccountStore.referrer(ctx)
        // A referrer "r" and key "k" give the seat "r@k".
        val seat = referrer?.let { "${it}@${Telemetry.seatPub(ctx)}" }
        val state = if (seat == null) "no referrer" else {
            val height = ChainHttp.get("/api/node/info")?.let {
                runCatching { JSONObject(it).getLong("epoch") }.getOrNull()
            }
            val usefulness = ChainHttp.get("/api/sensor/usefulness/$seat")?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
            // Any failed request, unparseable body or missing epoch ends here.
            if (height == null || usefulness == null) "chain unreachable" else {
                val registered = usefulness.optBoolean("seat_registered", false)
                val active = usefulness.optLong("active_from_epoch", -1L)
                when {
                    !registered -> "seat not registered"
                    // A missing active_from_epoch reads as -1, and 0 also never counts; with
                    // active 120, height 119 is "not active" and height 120 is active.
                    active > 0 && height >= active -> "active (submission not built yet)"
                    else -> "not active"
                }
            }
        }

        prefs.edit()
            .putString("gate", state)
            .putLong("gate_ms", System.currentTimeMillis())
            .apply()
    }

    /**
     * Null until a check() has written its result.
     */
    fun state(ctx: Context): String? =
        ctx.getSharedPreferences("hone_stations", Context.MODE_PRIVATE)
            .getString("gate", null)
}
