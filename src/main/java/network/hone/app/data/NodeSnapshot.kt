package network.hone.app.data

/**
 * One reading of this phone's node as the screens show it. [epoch], [balanceUnits], [seat] and
 * [sealedToday] are null until known; [seat] is the linked node id shown for this device.
 */
data class NodeSnapshot(
    val running: Boolean,
    val statusText: String,
    val epoch: ULong?,
    val balanceUnits: ULong?,
    val peers: Int,
    val isMiner: Boolean,
    val isClock: Boolean,
    val seat: String? = null,
    val sealedToday: Long? = null,
)
