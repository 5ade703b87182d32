package network.hone.app.sightings

/** Live snapshot of the current coverage state. */
@androidx.annotation.Keep
data class LiveCoverage(
    val running: Boolean = false,
    val window: Long = 0L,
    val windowEndsMs: Long = 0L,

    /** Current cell token, or null when there is none. */
    val cell: String? = null,
    val cellRes: Int? = null,

    /** Location accuracy in metres ([locSrc] says where it came from), or null without a fix. */
    val locAccM: Float? = null,
    val locAgeS: Long? = null,
    val locSrc: String = "",

    val apCount: Int = 0,
    /** Scanned APs per band. */
    val apByBand: Map<String, Int> = emptyMap(),
    /** Strongest AP signal, or null when there is none. */
    val apStrongest: Int? = null,
    val apChannels: Map<Int, Int> = emptyMap(),
    /** Bands this hardware supports. */
    val bandsSupported: List<String> = emptyList(),

    val bleCrowd: Int = 0,
    val honeDevices: Int = 0,
    val mobileAps: Int = 0,

    val wifiScansOk: Int = 0,
    val wifiScansRefused: Int = 0,
    val wifiThrottled: Boolean? = null,
    val lidPrefix: String = "",
    val advertising: Boolean = false,
    val advertMode: String = "",
    val seedDerived: Boolean = false,
    val issues: List<String> = emptyList(),

    val summariesStored: Int = 0,
    val summariesQueued: Int = 0,
    val fingerprintCells: Int = 0,
    val routerPending: String? = null,
)
