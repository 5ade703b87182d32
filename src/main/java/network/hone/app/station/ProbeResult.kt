package network.hone.app.station

/** Outcome of probing one station. */
data class ProbeResult(
    val host: String,
    val port: Int,
    val path: String,
    val codec: String,
    val rate: Int,
    val tier: String,
    val kbps: Int,
    val noiseDb: Double?,
    val seconds: Int,
    val idSource: String,
    val idValue: String,
    val model: String?,
    val videoTracksSkipped: Int,
    // Failed probes: the camera refused the login, gave no usable sound, or could not be reached
    // (false); null when no stream was tried.
    val unauthorized: Boolean = false,
    val audioStarved: Boolean = false,
    val relayed: Boolean? = null,
)
