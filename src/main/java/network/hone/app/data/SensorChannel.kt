package network.hone.app.data

/** One sensor channel: display label, machine-side honeType and unit. */
data class SensorChannel(
    val id: String,
    val label: String,
    val honeType: String,
    val unit: String,
    /** false = the channel can't be read on this device. */
    val available: Boolean,
    /** Latest sample; NaN = not read yet. */
    val value: Double = Double.NaN,
    /** Free-form detail line for the channel. */
    val detail: String = "",
    /** Sample count. */
    val samples: Long = 0,
)
