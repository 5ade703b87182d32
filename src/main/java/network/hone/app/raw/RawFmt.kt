/*
 * Defines the RAW record contract as constant tables plus stateless helpers that work on records
 * held as string-keyed maps. checkProv vets each record's provenance fields, and json and jsonl
 * write records as canonical JSON lines with sorted keys and no NaN or infinity. band and moved
 * decide whether a numeric reading has left its deadband, and obsTypeOf and sensorOf map reading
 * keys to an obs_type or sensor name. rebuild replays time-ordered keyframe and event records into
 * a key-to-Entry state.
 */
package network.hone.app.raw

import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** RAW contract: canonical JSON-lines records, RFC3339-millis UTC times,
 *  obs_type vocabulary, deadbands, provenance check and state rebuild. */
object RawFmt {

    const val SCHEMA_KF = "hone.raw.kf@3"
    const val SCHEMA_EV = "hone.raw.ev@3"
    const val SCHEMA_OBS = "hone.raw.obs@2"
    const val SCHEMA_HDR = "hone.raw.hdr@1"
    /**
     * rebuild treats records with either schema string as keyframes, and EV_ANY works the same way
     * for events.
     */
    val KF_ANY = setOf("hone.raw.kf@2", SCHEMA_KF)
    val EV_ANY = setOf("hone.raw.ev@2", SCHEMA_EV)

    val PROV = listOf("dev", "cls", "sen", "why", "loc", "obs_type")

    val OBS_TYPES = setOf(
        "pressure", "temp_humidity", "light", "cell_coverage", "wifi_env",
        "ble_density", "subghz", "lora", "aircraft", "birds_noise",
        "outage_signal", "foot_traffic", "device", "presence", "location",
    )
    val EVENTS = setOf("appeared", "disappeared", "changed", "unchanged", "gap")
    val GAP_REASONS = setOf(
        "offline", "permission_denied", "speech_deleted", "no_signal",
        "sensor_absent", "app_stopped",
    )

    /** (absolute, relative) deadbands. */
    data class Band(val abs: Double = 0.0, val rel: Double = 0.0)

    /**
     * Keys ending in ':' are prefixes and the others are exact names. The linked map keeps
     * insertion order, so band's prefix scan returns the first matching prefix.
     */
    val DEADBANDS = linkedMapOf(
        "wifi:" to Band(abs = 6.0),
        "ble:" to Band(abs = 6.0),
        "lora:" to Band(abs = 6.0),
        "flipper:" to Band(abs = 6.0),
        "env.air_temp_c" to Band(abs = 0.15),
        "env.rh_pct" to Band(abs = 1.0),
        "env.pressure_pa" to Band(abs = 10.0),
        "env.light_lux" to Band(rel = 0.10),
        "dev.temp_c" to Band(abs = 1.0),
        "cell:" to Band(abs = 6.0),
    )

    // A gap on a single sensor is keyed "<name>:*", e.g. "env.pressure_pa:*".
    fun obsTypeOf(key: String): String = when (val k = key.removeSuffix(":*")) {
        "env.air_temp_c" -> "temp_humidity"
        "env.rh_pct" -> "temp_humidity"
        "env.pressure_pa" -> "pressure"
        "env.light_lux" -> "light"
        else -> when (if (':' in k) k.substringBefore(':') else k.substringBefore('.')) {
            "wifi" -> "wifi_env"
            "ble" -> "ble_density"
            "cell" -> "cell_coverage"
            "lora" -> "lora"
            "subghz" -> "subghz"
            "aircraft", "adsb" -> "aircraft"
            "bird", "audio", "noise" -> "birds_noise"
            "outage" -> "outage_signal"
            "crowd" -> "foot_traffic"
            "flipper" -> "presence"
            "travel" -> "presence"
            "track" -> "location"
            "env" -> "temp_humidity"
            "dev" -> "device"
            else -> "device"
        }
    }

    /**
     * An exact entry in sensors wins. Otherwise the key is cut before its first ':', or before its
     * first '.' when it has no colon, and that stem is looked up. "wifi:ab" becomes "wifi", which
     * yields sensors["wifi"] or the bare "wifi".
     */
    fun sensorOf(k: String, sensors: Map<String, String>): String =
        sensors[k] ?: (if (':' in k) k.substringBefore(':') else k.substringBefore('.')).let { sensors[it] ?: it }

    /** Returns the first record that misses provenance, or null when all have it. */
    fun checkProv(records: List<Map<String, Any?>>): Map<String, Any?>? {
        for (r in records) {
            // Header records need dev, cls and win, and they also need an area key, whose value
            // may be null.
            val required = if (r["s"] == SCHEMA_HDR) {
                listOf("dev", "cls", "win")
            } else {
                (if ((r["s"] as? String)?.let { it.endsWith("@3") || it == SCHEMA_OBS } == true) PROV else PROV.take(5))
            }
            // A missing key, a null value or an empty string all count as absent.
            val ok = required.all { r[it] != null && r[it] != "" } &&
                (r["s"] != SCHEMA_HDR || r.containsKey("area"))
            if (!ok) return r
        }
        return null
    }

    fun forced(k: String): Boolean =
        k.startsWith("env.") || k == "dev.temp_c" || k.startsWith("cell:")

    fun band(k: String): Band {
        // An exact match wins, so "env.rh_pct" gets its own band. An unknown key falls back to
        // Band() with zero tolerance, so any difference counts as movement.
        DEADBANDS[k]?.let { return it }
        return DEADBANDS.entries.firstOrNull { it.key.endsWith(":") && k.startsWith(it.key) }?.value
            ?: Band()
    }

    fun moved(k: String, prev: Double, v: Double): Boolean {
        val b = band(k)
        // The comparison is strict, so a change equal to the band does not count. For a lux
        // reading going from 200 to 215, 15 is not above 0.10*200=20, so it has not moved. For
        // wifi going from -70 to -63, 7 is above 6, so it has. The 1e-9 floor keeps the threshold
        // above zero when prev is 0.
        return if (b.rel > 0) kotlin.math.abs(v - prev) > b.rel * kotlin.math.max(kotlin.math.abs(prev), 1e-9)
        else kotlin.math.abs(v - prev) > b.abs
    }

    private val ISO = DateTimeFormatter.ISO_INSTANT

    fun rfc3339(ms: Long): String {
        val s = ISO.format(Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.MILLIS))
        // ISO_INSTANT drops the fraction when the millis are zero, so 1000 ms gives
        // "1970-01-01T00:00:01Z", which becomes "1970-01-01T00:00:01.000Z". 500 ms already prints
        // ".500Z".
        return if ('.' in s) s else s.removeSuffix("Z") + ".000Z"
    }

    /**
     * Throws DateTimeParseException when the text is not an ISO instant.
     */
    fun parse(t: String): Long = Instant.parse(t).toEpochMilli()

    fun token(vararg parts: String, len: Int = 12): String {
        // The digest is 64 lowercase hex chars, so any len of 64 or more returns all of it.
        val d = MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("|").toByteArray()).joinToString("") { "%02x".format(it) }
        // With len = 12 the token is 12 hex chars, which is 48 bits of the digest.
        return d.take(len)
    }

    // --- canonical JSON: sorted keys, compact, finite numbers only ------------

    fun json(v: Any?): String {
        val sb = StringBuilder()
        write(sb, v)
        return sb.toString()
    }

    /**
     * Every record ends with "\n", including the last one. An empty list yields an empty array.
     */
    fun jsonl(records: List<Map<String, Any?>>): ByteArray =
        records.joinToString("") { json(it) + "\n" }.toByteArray()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Boolean -> sb.append(v)
            is Int, is Long, is Short, is Byte -> sb.append(v.toString())
            is Double, is Float -> {
                val d = (v as Number).toDouble()
                require(!d.isNaN() && !d.isInfinite()) { "no NaN/inf in raw records" }
                // integral doubles serialize without a fraction
                sb.append(
                    if (d == kotlin.math.round(d) && kotlin.math.abs(d) < 1e15) d.toLong().toString()
                    else d.toString()
                )
            }
            is String -> str(sb, v)
            is Map<*, *> -> {
                sb.append('{')
                // Keys are stringified and then sorted by UTF-16 code units, so equal maps
                // serialize identically whatever their insertion order.
                val entries = v.entries.map { it.key.toString() to it.value }.sortedBy { it.first }
                entries.forEachIndexed { i, (k, value) ->
                    if (i > 0) sb.append(',')
                    str(sb, k); sb.append(':'); write(sb, value)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, item -> if (i > 0) sb.append(','); write(sb, item) }
                sb.append(']')
            }
            else -> str(sb, v.toString())
        }
    }

    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (ch in s) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000c' -> sb.append("\\f")
            else -> if (ch.code < 0x20) sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
        }
        sb.append('"')
    }

    /** Value and attributes of one key in rebuilt state. */
    data class Entry(val v: Double, val a: Map<String, Any?> = emptyMap())

    /** Replays events onto the last keyframe with t <= untilMs; null when no keyframe was seen. */
    fun rebuild(records: List<Map<String, Any?>>, untilMs: Long? = null): Map<String, Entry>? {
        /**
         * state stays null until the first keyframe, so any events before it are ignored.
         */
        var state: MutableMap<String, Entry>? = null
        for (r in records) {
            // Records must be in time order, because the loop stops at the first one later than
            // untilMs. Every record needs a string "t" or the cast throws.
            if (untilMs != null && parse(r["t"] as String) > untilMs) break
            val s = r["s"]
            if (s in KF_ANY) {
                @Suppress("UNCHECKED_CAST")
                val kf = r["state"] as Map<String, Map<String, Any?>>
                // Each keyframe replaces the whole state rather than merging into it.
                state = kf.mapValuesTo(mutableMapOf()) {
                    Entry((it.value["v"] as Number).toDouble(), it.value["a"] as? Map<String, Any?> ?: emptyMap())
                }
            } else if (s in EV_ANY && state != null) {
                val k = r["k"] as String
                // Events "unchanged" and "gap", or any other e, leave state untouched. A "changed"
                // event without "a" keeps the key's previous attributes.
                when (r["e"]) {
                    "disappeared" -> state.remove(k)
                    "appeared", "changed" -> state[k] = Entry(
                        (r["v"] as Number).toDouble(),
                        r["a"] as? Map<String, Any?> ?: state[k]?.a ?: emptyMap(),
                    )
                }
            }
        }
        return state
    }
}
