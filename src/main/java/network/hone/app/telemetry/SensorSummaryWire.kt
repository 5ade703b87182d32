package network.hone.app.telemetry

import network.hone.app.data.DeviceSyncEngine

/**
 * The `SENSOR_SUMMARY` signed message and its POST/relay body: a signed
 * aggregate of received telemetry for one cell and window.
 */
object SensorSummaryWire {

    val METRIC = Regex("^[a-z0-9._:]{1,40}$")
    const val MAX_METRICS = 32

    // Coarsest H3 resolution a cell may have on the wire.
    const val MIN_RES = 7
    // Finest H3 resolution a cell may have on the wire.
    const val MAX_RES = 9

    val CELL = Regex("^8[0-9a-f]{14}$")

    /**
     * H3 resolution of a cell id: char 1 of the id is the resolution digit.
     * -1 for anything that isn't a well-formed H3 id.
     */
    fun res(cell: String): Int =
        if (CELL.matches(cell)) cell[1].digitToInt(16) else -1

    /**
     * The resolution to put on the wire for a `SENSOR_SUMMARY` cell.
     *
     * Below [MIN_RES] nothing ships (null). With a known home and a position
     * neither near nor at it, the row's own resolution is kept, capped at
     * [MAX_RES]. In every other case (no home yet, near or at home) the cell
     * is coarsened to [MIN_RES].
     */
    fun chainRes(rowRes: Int, homeKnown: Boolean, nearHome: Boolean, atHome: Boolean): Int? = when {
        // Null means the summary is not shipped at all. For example, rowRes 6 gives null, rowRes
        // 11 away from home gives 9, and rowRes 8 with no home yet gives 7.
        rowRes < MIN_RES -> null                                   // below the privacy gate
        homeKnown && !nearHome && !atHome -> rowRes.coerceAtMost(MAX_RES)
        else -> MIN_RES
    }

    /**
     * The exact signed message. `metrics` keys are emitted sorted; values are
     * integers.
     *
     * An optional append-head pair (`seq` + `prevHead`) is added at the
     * message top level, outside `metrics`, by [DeviceSyncEngine.withDeviceLog].
     */
    fun message(
        chainId: String, sensorId: String, owner: String, batchHash: String,
        cell: String, window: Long, metrics: Map<String, Long>,
        seq: Long? = null, prevHead: String? = null,
    ): String {
        // withDeviceLog receives the finished base message, so seq and prevHead can only land at
        // the top level, never inside metrics.
        val base = messageBase(chainId, sensorId, owner, batchHash, cell, window, metrics)
        return DeviceSyncEngine.withDeviceLog(base, seq, prevHead)
    }

    private fun messageBase(
        chainId: String, sensorId: String, owner: String, batchHash: String,
        cell: String, window: Long, metrics: Map<String, Long>,
    ): String {
        // An empty cell skips the resolution check. A malformed id gets res -1 and fails it, and
        // so does a well-formed id outside 7..9.
        require(cell.isEmpty() || res(cell) in MIN_RES..MAX_RES) {
            "cell must be an H3 res $MIN_RES-$MAX_RES id, or empty (NULL_CELL gate)"
        }
        // An empty metrics map and one with more than 32 entries are both rejected.
        require(metrics.size in 1..MAX_METRICS) { "1..$MAX_METRICS metrics" }
        require(metrics.keys.all { METRIC.matches(it) }) { "bad metric name" }
        // Keys are sorted in String order so the signed bytes never depend on map iteration order.
        // For example, {b=2, a=1} becomes "a":1,"b":2. Keys need no escaping because the check
        // above limits them to lowercase letters, digits and . _ :.
        val m = metrics.toSortedMap().entries.joinToString(",") { (k, v) -> "\"$k\":$v" }
        // Field order and spelling are part of the signed bytes, so changing either changes every
        // signature. The cell value is interpolated raw, relying on the check above to keep it
        // empty or lowercase hex.
        return "{" +
            "\"chain_id\":${str(chainId)}," +
            "\"type\":\"SENSOR_SUMMARY\"," +
            "\"sensor_id\":${str(sensorId)}," +
            "\"owner\":${str(owner)}," +
            "\"batch_hash\":${str(batchHash)}," +
            "\"cell\":\"$cell\"," +
            "\"window\":$window," +
            "\"metrics\":{$m}}"
    }

    /**
     * The POST/relay body: signed fields + `signature`, plus the optional
     * top-level `seq` and `prev_head` (= `prevHead`).
     */
    fun body(
        sensorId: String, owner: String, batchHash: String, cell: String,
        window: Long, metrics: Map<String, Long>, signatureHex: String,
        seq: Long? = null, prevHead: String? = null,
    ): String = Canonical.encode(
        mapOf(
            "sensor_id" to sensorId,
            "owner" to owner,
            "batch_hash" to batchHash,
            "cell" to cell,
            "window" to window,
            "metrics" to metrics.toSortedMap(),
            "signature" to signatureHex,
        ) +
            // A half-set pair is omitted here: prev_head only rides along with seq.
            (if (seq != null) mapOf("seq" to seq) else emptyMap()) +
            (if (seq != null && prevHead != null) mapOf("prev_head" to prevHead) else emptyMap()),
    )

    private fun str(s: String) = Canonical.encode(s)
}
