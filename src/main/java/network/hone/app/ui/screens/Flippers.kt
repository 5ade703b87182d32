/*
 * Merges the devices seen live with the registry stored by FlipperLog into one list for the
 * Flippers screen. A live record with a passing signature is used first, and the stored record is
 * the fallback.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.data.FlipperLog
import network.hone.app.data.HoneDevice

/**
 * Union of live devices and the persisted registry -> one list for the Flippers
 * screen, newest sighting first.
 */
object Flippers {

    fun list(ctx: Context, live: Map<String, HoneDevice>): List<FlipperInfo> {
        val known = FlipperLog.known(ctx).associateBy { it.id }
        // Adding to a Set keeps each id once. A live device with a failing signature is listed
        // only if it is also stored.
        val ids = known.keys + live.values.filter { it.signatureOk }.map { it.deviceId }

        return ids.mapNotNull { id ->
            val d = live[id]
            val k = known[id]
            when {
                // Live fields win, but lastSeenMs keeps the later time: live 1000 and stored 5000
                // give 5000.
                d != null && d.signatureOk -> FlipperInfo(
                    deviceId = id,
                    owner = d.owner,
                    battery = d.batteryPct,
                    extPower = d.extPower,
                    paused = d.paused,
                    caps = d.caps,
                    lastSeenMs = maxOf(d.lastSeenMs, k?.lastSeenMs ?: 0L),
                    rssi = d.rssi,
                    relayed = d.relayed,
                    queued = d.queued,
                )
                // Stored-only entries report zero relayed and queued.
                k != null -> FlipperInfo(
                    deviceId = id,
                    owner = k.owner,
                    battery = k.battery,
                    extPower = k.extPower,
                    paused = k.paused,
                    caps = k.caps,
                    lastSeenMs = k.lastSeenMs,
                    rssi = k.rssi,
                    relayed = 0,
                    queued = 0,
                )
                else -> null
            }
        }.sortedByDescending { it.lastSeenMs }
    }
}
