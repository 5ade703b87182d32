package network.hone.app.ui.screens

/** One Flipper as the Flipper screens show it: its live announce merged with the stored registry. */
data class FlipperInfo(
    val deviceId: String,
    val owner: String,
    val battery: Int,
    val extPower: Boolean,
    val paused: Boolean,
    val caps: List<String>,
    val lastSeenMs: Long,
    val rssi: Int,
    val relayed: Int,
    val queued: Int,
) {
    val id: String get() = deviceId

    /** Heard by this phone within the last two minutes. */
    val connected: Boolean get() = System.currentTimeMillis() - lastSeenMs < 2 * 60_000L
}
