package network.hone.app.raw

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * What this device can observe, and which device of a group best observes a
 * given observation type.
 */
object Capabilities {
    data class Dev(val id: String, val cls: String, val caps: Set<String>)
    data class Pick(val obsType: String, val device: String?, val cap: String?, val precision: String)

    fun phone(ctx: Context): Set<String> {
        val pm = ctx.packageManager
        val cap = mutableSetOf<String>()
        /**
         * If the feature query throws, the feature counts as absent.
         */
        fun has(f: String) = runCatching { pm.hasSystemFeature(f) }.getOrDefault(false)
        if (has(PackageManager.FEATURE_WIFI)) cap += "wifi"
        if (has(PackageManager.FEATURE_BLUETOOTH_LE)) cap += "ble"
        if (has(PackageManager.FEATURE_LOCATION_GPS)) cap += "gps"
        if (has(PackageManager.FEATURE_TELEPHONY)) cap += "cell"
        if (has(PackageManager.FEATURE_MICROPHONE)) cap += "mic"
        // Environment sensors.
        val sm = ctx.getSystemService(SensorManager::class.java)
        /**
         * Without a SensorManager, none of the environment capabilities are added.
         */
        fun sensor(t: Int) = sm?.getDefaultSensor(t) != null
        if (sensor(Sensor.TYPE_PRESSURE)) cap += "baro"
        if (sensor(Sensor.TYPE_RELATIVE_HUMIDITY)) cap += "hygro"
        if (sensor(Sensor.TYPE_AMBIENT_TEMPERATURE)) cap += "thermo"
        if (sensor(Sensor.TYPE_LIGHT)) cap += "light"
        return cap
    }

    /** Flipper capabilities from the announced modules: `wifi` maps to `wifi_board`,
     *  `rfid` to `rfid125`, the rest pass through. `ble` is always included. */
    fun flipper(announced: Collection<String>): Set<String> {
        // `ble` is always present, even when nothing is announced.
        val out = mutableSetOf("ble")
        for (cap in announced) when (cap) {
            "wifi" -> out += "wifi_board"
            "rfid" -> out += "rfid125"
            else -> out += cap
        }
        return out
    }

    /** The capability needed for a given key, or null when it needs none. */
    fun capOf(key: String, deviceCaps: Set<String>): String? = when {
        // A device with `wifi_board` is credited with that capability for wifi keys instead of
        // plain `wifi`.
        key.startsWith("wifi:") -> if ("wifi_board" in deviceCaps) "wifi_board" else "wifi"
        key.startsWith("ble:") -> "ble"
        key.startsWith("cell:") -> "cell"
        // A whole-window gap of an absent climate sensor is keyed "env.pressure_pa:*".
        key.removeSuffix(":*") == "env.pressure_pa" -> "baro"
        key.removeSuffix(":*") == "env.rh_pct" -> "hygro"
        key.removeSuffix(":*") == "env.air_temp_c" -> "thermo"
        key.removeSuffix(":*") == "env.light_lux" -> "light"
        key.startsWith("flipper:") -> "ble"
        key.startsWith("bird:") || key.startsWith("audio") -> "mic"
        key.startsWith("crowd.") -> if ("wifi_board" in deviceCaps) "wifi_board" else "ble"
        // `phone()` never adds "battery", so only devices announcing it match these keys.
        key.startsWith("dev.") -> "battery"
        else -> null
    }

    /** The best device and capability in `group` for an obs_type, with its precision;
     *  `device == null` means no device in the group can observe it. */
    fun best(obsType: String, group: List<Dev>): Pick {
        // Returns the first match in list order, so the order of `group` settles ties.
        fun first(cap: String, cls: String? = null) =
            group.firstOrNull { cap in it.caps && (cls == null || it.cls == cls) }
        // For wifi, the fallback is phone-class devices only. The BLE fallback for foot traffic
        // accepts any class. `location` accepts only phone GPS. An unknown obs type takes the
        // first device with no capability, and an empty group always yields precision "none".
        return when (obsType) {
            "wifi_env"      -> (first("wifi_board")?.let { Pick(obsType, it.id, "wifi_board", "high") })
                ?: (first("wifi", "phone")?.let { Pick(obsType, it.id, "wifi", "normal") })
                ?: Pick(obsType, null, null, "none")
            "pressure"      -> first("baro")?.let { Pick(obsType, it.id, "baro", "high") } ?: Pick(obsType, null, null, "none")
            "subghz"        -> first("subghz")?.let { Pick(obsType, it.id, "subghz", "high") } ?: Pick(obsType, null, null, "none")
            "foot_traffic"  -> (first("wifi_board")?.let { Pick(obsType, it.id, "wifi_board", "high") })
                ?: (group.firstOrNull { "ble" in it.caps }?.let { Pick(obsType, it.id, "ble", "low") })
                ?: Pick(obsType, null, null, "none")
            "cell_coverage" -> first("cell")?.let { Pick(obsType, it.id, "cell", "high") } ?: Pick(obsType, null, null, "none")
            "location"      -> first("gps", "phone")
                ?.let { Pick(obsType, it.id, "gps", "high") } ?: Pick(obsType, null, null, "none")
            "ble_density"   -> (first("ble", "phone") ?: first("ble"))
                ?.let { Pick(obsType, it.id, "ble", "normal") } ?: Pick(obsType, null, null, "none")
            else            -> group.firstOrNull()?.let { Pick(obsType, it.id, null, "normal") } ?: Pick(obsType, null, null, "none")
        }
    }
}
