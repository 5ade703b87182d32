package network.hone.app.birds

/** A Xeno-canto recording with what is needed to credit it. */
data class XcRecording(
    val xcId: String,
    val recordist: String,
    val license: String,
    val licenseUrl: String,
    val quality: String,
    val fileUrl: String,
    val pageUrl: String,
    val length: String,
    val type: String
) {
    /**
     * This is built on each read, so an xcId of 123 appears as "XC123".
     */
    val credit: String
        get() = "Recording: $recordist, XC$xcId, $license"
}
