/*
 * Encodes sensor observations as record maps. Samples and scans update `reported` and are compared
 * with the previous value through `RawFmt.moved`, becoming appeared, changed, disappeared, gap or
 * unchanged events that carry device, class, sensor, location and observation type. Records queue
 * in `out` until `take` drains them. `changedAt` supplies the `since` timestamps, and `missing`
 * counts the consecutive scans from which a family key was absent.
 */
package network.hone.app.raw

/** Turns observations into change events (appeared/changed/disappeared/unchanged) with provenance. */
class ChangeEncoder(
    private val dev: String,
    private val cls: String,
    private val sensors: Map<String, String> = emptyMap(),
    var loc: String = "none",
    private val miss: Int = 2,
    var caps: Set<String> = emptySet(),
) {
    /** key -> last reported entry, compared against new values via `RawFmt.moved`. */
    val reported = LinkedHashMap<String, RawFmt.Entry>()
    /**
     * Time of each key's last appearance, change, disappearance or keyframe, read back as the
     * `since` of unchanged records.
     */
    private val changedAt = HashMap<String, Long>()
    /**
     * Consecutive scans each family key has been absent from; it is removed when the key is seen
     * again or dropped.
     */
    private val missing = HashMap<String, Int>()
    private val out = mutableListOf<Map<String, Any?>>()

    init {
        require(dev.isNotEmpty() && cls.isNotEmpty()) { "provenance: dev and cls are required" }
    }

    /**
     * Provenance shared by events and observations. An empty `loc` is written as "none", and `cap`
     * is set only when `Capabilities.capOf` returns non-null.
     */
    private fun prov(r: MutableMap<String, Any?>, k: String, why: String) {
        r["dev"] = dev; r["cls"] = cls; r["sen"] = RawFmt.sensorOf(k, sensors); r["why"] = why
        r["loc"] = loc.ifEmpty { "none" }; r["obs_type"] = RawFmt.obsTypeOf(k)
        Capabilities.capOf(k, caps)?.let { r["cap"] = it }
    }

    private fun ev(t: Long, e: String, k: String, why: String, vararg kv: Pair<String, Any?>) {
        val r = linkedMapOf<String, Any?>("s" to "hone.raw.ev@3", "t" to RawFmt.rfc3339(t), "e" to e, "k" to k)
        prov(r, k, why)
        // Null extras are skipped, so callers pass `a.ifEmpty { null }` to leave out an empty
        // attribute map.
        kv.forEach { (key, v) -> if (v != null) r[key] = v }
        out.add(r)
    }

    /** Emits a hone.raw.obs@2 record carrying the non-null fields. */
    fun obs(tMs: Long, k: String, why: String, fields: Map<String, Any?>) {
        val r = linkedMapOf<String, Any?>("s" to "hone.raw.obs@2", "t" to RawFmt.rfc3339(tMs), "k" to k)
        prov(r, k, why)
        fields.forEach { (key, v) -> if (v != null) r[key] = v }
        out.add(r)
    }

    /** Emits the full reported state as a keyframe and resets the change times of all keys. */
    fun keyframe(tMs: Long, why: String) {
        val state = reported.toSortedMap().mapValues { (_, e) ->
            mapOf("v" to e.v, "a" to e.a)
        }
        out.add(
            mapOf(
                "s" to "hone.raw.kf@3", "t" to RawFmt.rfc3339(tMs), "dev" to dev, "cls" to cls,
                "sen" to "*", "why" to "keyframe:$why", "loc" to loc.ifEmpty { "none" },
                "obs_type" to "*", "state" to state
            )
        )
        // Every reported key now counts as changed at tMs, so later `since` values are never
        // earlier than this keyframe.
        reported.keys.forEach { changedAt[it] = tMs }
    }

    /** Applies a full observation set for `family:` keys: adds new ones, counts missing ones and emits them as gone after `miss` scans. */
    fun observeSet(tMs: Long, family: String, seen: Map<String, Pair<Double, Map<String, Any?>>>) {
        for ((key, vt) in seen) {
            val (v, a) = vt
            missing.remove(key)
            val entry = reported[key]
            if (entry == null) {
                reported[key] = RawFmt.Entry(v, a); changedAt[key] = tMs
                ev(tMs, "appeared", key, "scan", "v" to v, "a" to a.ifEmpty { null })
            } else if (RawFmt.moved(key, entry.v, v)) {
                ev(tMs, "changed", key, "scan:deadband", "v" to v, "prev" to entry.v)
                reported[key] = entry.copy(v = v); changedAt[key] = tMs
            }
        }
        // Keys in this family that are absent from this scan. With the default miss of 2, a key
        // missing from two scans in a row is removed and reported as disappeared on the second
        // scan.
        val gone = reported.keys.filter { it.startsWith("$family:") && it !in seen }
        for (k in gone) {
            val n = (missing[k] ?: 0) + 1
            missing[k] = n
            if (n >= miss) {
                val prev = reported.remove(k)!!.v
                missing.remove(k); changedAt[k] = tMs
                ev(tMs, "disappeared", k, "scan:missing_$miss", "prev" to prev)
            }
        }
    }

    /** Single sampled value; emits appeared/changed the same way as a scan. */
    fun observe(tMs: Long, k: String, v: Double, a: Map<String, Any?> = emptyMap()) {
        val e = reported[k]
        if (e == null) {
            reported[k] = RawFmt.Entry(v, a); changedAt[k] = tMs
            ev(tMs, "appeared", k, "sample", "v" to v, "a" to a.ifEmpty { null })
        } else if (RawFmt.moved(k, e.v, v)) {
            ev(tMs, "changed", k, "sample:deadband", "v" to v, "prev" to e.v)
            reported[k] = e.copy(v = v); changedAt[k] = tMs
        }
    }

    /** Reasons outside `RawFmt.GAP_REASONS` are rejected. */
    fun gap(fromMs: Long, toMs: Long, family: String, reason: String) {
        require(reason in RawFmt.GAP_REASONS) { "unknown gap reason $reason" }
        ev(toMs, "gap", "$family:*", "gap:$reason", "reason" to reason, "from" to RawFmt.rfc3339(fromMs), "to" to RawFmt.rfc3339(toMs))
    }

    /** Folds each family's reported keys into one unchanged marker, then emits forced samples. */
    fun endWindow(tMs: Long, families: List<String>) {
        for (fam in families) {
            val keys = reported.keys.filter { it.startsWith("$fam:") }
            if (keys.isNotEmpty()) {
                // A key without a change time counts as tMs. The marker's since is the family's
                // oldest change, so keys changed at 1000 and 5000 give 1000.
                val since = keys.minOf { changedAt[it] ?: tMs }   // earliest
                ev(tMs, "unchanged", "$fam:*", "marker:window_end", "since" to RawFmt.rfc3339(since), "n" to keys.size)
            }
        }
        for ((key, e) in reported.toSortedMap()) {
            if (RawFmt.forced(key)) {
                ev(tMs, "unchanged", key, "forced_sample:15min", "v" to e.v, "since" to RawFmt.rfc3339(changedAt[key] ?: tMs), "forced" to true)
            }
        }
    }

    /**
     * Copies the queued records before clearing the queue, so each record is returned once.
     */
    fun take(): List<Map<String, Any?>> = ArrayList(out).also { out.clear() }
}
