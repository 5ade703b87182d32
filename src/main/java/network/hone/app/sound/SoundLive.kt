/*
 * Immutable snapshot of live sound-monitoring state: frame counters, the latest level and
 * detection lists, stored report count, the mic string and battery level; the all-default instance
 * is disabled, not listening, with "ok" mic.
 */
package network.hone.app.sound

data class SoundLive(
    val enabled: Boolean = false,
    val listening: Boolean = false,
    val status: String = "",
    val framesHeard: Int = 0,
    val framesHuman: Int = 0,
    val lastLeq: Double? = null,
    val lastTop: List<Detection> = emptyList(),
    val windowSpecies: List<Detection> = emptyList(),
    val recent: List<Detection> = emptyList(),
    val focus: List<Detection> = emptyList(),
    val reportsStored: Int = 0,
    val mic: String = "ok",
    val silencedFrames: Int = 0,
    val otherAppPauses: Int = 0,
    val batteryPct: Int? = null,
)
