package network.hone.app.station

/**
 * In-memory live stats per station: connection state, last error,
 * counters, throughput.
 */
data class StationLive(
    val running: Boolean = false,
    val reachable: Boolean? = null,      // last connection outcome
    val lastError: String? = null,       // cleared once a stream opens
    val frames: Long = 0,
    val speechDropped: Long = 0,
    val birds: Long = 0,
    val lastFrameMs: Long = 0,
    val kbps: Int = 0,                   // ingest rate
    val busyDropped: Long = 0,
)
