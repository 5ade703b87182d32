/*
 * Holds an in-memory map from station id to StationLive and exposes it read-only as a StateFlow,
 * so observers get each change.
 */
package network.hone.app.station

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live state for the Stations board, keyed by station id.
 */
object Stations {
    private val _live = MutableStateFlow<Map<String, StationLive>>(emptyMap())
    val live: StateFlow<Map<String, StationLive>> = _live.asStateFlow()

    @Synchronized
    fun update(id: String, f: (StationLive) -> StationLive) {
        val m = _live.value
        val cur = _live.value[id] ?: StationLive()
        // A new map is assigned, and @Synchronized keeps concurrent updates from losing each
        // other's changes.
        _live.value = m + (id to f(cur))
    }
}
