package network.hone.app.data

import kotlin.math.abs

/**
 * Plain, person-facing words: plain labels for the protocol's technical codes, so what the chain
 * returns reads as ordinary language. Known codes map to words, anything unmapped falls back to
 * a readable form of the raw code.
 */
object Plain {
    /** What each role of work is called. */
    val ROLE = mapOf(
        "clock" to "Timekeeper",
        "decide" to "Checking panel",
        "sensor" to "Sensor",
        "storage" to "Storage",
        "service" to "Services",
        "verifier" to "Verifier",
        "miner" to "Miner",
        "mempool" to "Relay"
    )

    /**
     * Unmapped roles come back as the raw code.
     */
    fun role(r: String): String = ROLE[r] ?: r

    /** Hone units: four decimals for small non-zero amounts, two otherwise. */
    fun hone(h: Long): String = if (h == 0L || abs(h) >= 100_000_000L) "%,.2f".format(h / 1e10) else "%,.4f".format(h / 1e10)

    /** A fact's subject, in plain words. */
    fun metric(m: String): String {
        // Unmatched codes fall back to words, so "ble.rssi_mean" reads "Ble rssi mean".
        return when {
            // Exact codes and known prefixes first; anything else is turned into words.
            m == "wifi.rssi_max" -> "Strongest Wi-Fi signal"
            m == "wifi.rssi_p50" -> "Typical Wi-Fi signal"
            m == "wifi.ap_count" -> "Wi-Fi networks nearby"
            // Every "g" becomes " GHz", so "wifi.band.5g" reads "Wi-Fi on 5 GHz".
            m.startsWith("wifi.band.") -> "Wi-Fi on " + m.removePrefix("wifi.band.").replace("g", " GHz")
            m == "ble.crowd" -> "How busy Bluetooth is"
            m == "hone.devices" -> "HONE devices nearby"
            m == "mobile_ap" -> "Phone hotspots nearby"
            // These are prefix matches, checked in order after the exact codes; the first match
            // wins.
            m.startsWith("subghz") -> "Radio signals (sub-GHz)"
            // Matches any code starting with "ir", not only ones with a separator after it.
            m.startsWith("ir") -> "Infrared signals"
            // Sound and bird codes share one label.
            m.startsWith("sound") || m.startsWith("bird") -> "Bird sound"
            else -> m.replace('.', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Why a contribution is pending, void or proven. The check window is passed in hours;
     * unknown statuses are returned unchanged.
     */
    fun reason(
        status: String,
        windowHours: Long
    ): String = when (status) {
        "pending" -> "New for the map. Waiting for someone else's device to check it (up to about $windowHours h)."
        "void" -> "Nobody else confirmed it in time, so it earns nothing. Nothing is held against you."
        "proven" -> "New for the map and matched by someone else's device. Counted as proven useful."
        else -> status
    }

    /** What a ledger entry's code means, in plain words, with the counterparty attached. */
    fun entry(
        type: String,
        out: Boolean,
        other: String
    ): String = when (type) {
        "clock-reward" -> "Paid for keeping time"
        "decide-reward" -> "Paid for checking finds"
        "service-reward" -> "Paid for services"
        "miner-reward" -> "Paid for mining"
        "mine-reward" -> "Paid for mining"
        "storage-reward" -> "Paid for storing data"
        "sensor-reward" -> "Paid for finds"
        "mempool-reward" -> "Paid for relaying"
        "transfer", "" -> if (out) "Sent to $other" else "From $other"
        else -> type.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }
}
