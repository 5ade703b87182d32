package network.hone.app.ui.screens

/** One map pin. */
internal data class Pin(
    val latin: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val last: Long,
    val rare: Boolean,
    val n: Int,
)
