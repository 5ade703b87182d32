package network.hone.app.data

/**
 * Durable storage for [DeviceLog] states, one per key.
 */
interface DeviceLogStore {
    /** Every stored log, by key. */
    fun all(): Map<String, DeviceLog.State>

    /** One key's log, or an empty one if none is stored. */
    fun load(key: String): DeviceLog.State

    /** Persist [st] under [key]. */
    fun save(key: String, st: DeviceLog.State)
}
