/*
 * Immutable value holding one device's identity, signature and owner checks, power, pause and sync
 * state, signal strength and relay counts, with data-class equality over every field.
 */
package network.hone.app.data

data class HoneDevice(
    val deviceId: String,
    val pubkey: String,
    val owner: String,
    val signatureOk: Boolean,
    val chainOwnerOk: Boolean?,
    val batteryPct: Int,
    val caps: List<String>,
    val extPower: Boolean,
    val paused: Boolean,
    val counter: Long,
    val newestReading: Long,
    val rssi: Int,
    val lastSeenMs: Long,
    val relayed: Int = 0,
    val queued: Int = 0,
    val historyMismatch: Boolean = false,
    val syncOn: Boolean = false,
)
