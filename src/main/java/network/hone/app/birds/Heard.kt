package network.hone.app.birds

/** One heard detection. */
data class Heard(
    val t: Long,
    val name: String,
    val conf: Double,
    val lat: Double?,
    val lon: Double?,
    val rare: Boolean = false,
    val label: Boolean? = null,
    val acc: Double? = null,
)
