package network.hone.app.station

/** A discovered camera: its host, and RTSP port, ONVIF address and name when known. */
data class FoundCamera(
    val host: String,
    val rtspPort: Int?,
    val onvif: String?,
    val name: String?,
)
