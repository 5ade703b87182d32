package network.hone.app.sightings

// One device sighting.
data class DeviceSighting(
    val device: String,
    val owner: String,
    val window: Long,
    val cellf: String?,
    val cell: String?,
    val accM: Int?,       // accuracy, m
    val rssi: Int,        // dBm
    val ts: Long,
    val source: String
)
