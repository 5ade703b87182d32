package network.hone.app.data

/**
 * The outcome of reading a hail's head. Three states: a head was read, the hail serves no head, or no
 * hail answered.
 */
sealed class HeadFetch {
    /** The hail's head, read. */
    data class Active(val head: DeviceLog.Head?) : HeadFetch()

    /** The hail is reachable but does not serve a head. */
    data object Legacy : HeadFetch()

    /** No hail answered at all. */
    data object Unreachable : HeadFetch()
}
