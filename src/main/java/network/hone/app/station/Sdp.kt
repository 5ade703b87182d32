/*
 * Parses SDP text line by line. It keeps the current media's fields in local variables and flushes
 * them into an SdpMedia at each m= line and at the end. It returns the session-level control URL
 * together with the media list. pickAudio then takes the first audio media whose encoding is in
 * SUPPORTED.
 */
package network.hone.app.station

/** Minimal SDP parser — just enough to find `m=audio`, its rtpmap and control URL. */
object Sdp {
    // static payload-type numbers
    private val STATIC = mapOf(0 to Triple("PCMU", 8000, 1), 8 to Triple("PCMA", 8000, 1), 10 to Triple("L16", 44100, 2), 11 to Triple("L16", 44100, 1))
    val SUPPORTED = setOf("PCMA", "PCMU", "L16", "MPEG4-GENERIC")

    fun parse(sdp: String): Pair<String?, List<SdpMedia>> {
        var sessionControl: String? = null
        val medias = mutableListOf<SdpMedia>()
        var type: String? = null; var pt = -1; var enc = ""; var clk = 0; var ch = 1; var ctrl: String? = null; var fmtp: Map<String, String> = emptyMap()
        // Encoding is uppercased so a lowercase rtpmap name still matches SUPPORTED.
        fun flush() { type?.let { medias += SdpMedia(it, pt, enc.uppercase(), clk, ch, ctrl, fmtp) } }
        for (line in sdp.lines()) {
            val l = line.trim()
            when {
                l.startsWith("m=") -> {
                    flush()
                    val p = l.substring(2).split(" ")
                    // Only the first format is used, so m=audio 0 RTP/AVP 97 gives pt 97, and a
                    // missing one gives -1.
                    type = p[0]; pt = p.getOrNull(3)?.toIntOrNull() ?: -1
                    // Static defaults apply here, so pt 8 gives PCMA, 8000 and 1, while dynamic
                    // types stay empty until an rtpmap line.
                    val st = STATIC[pt]; enc = st?.first ?: ""; clk = st?.second ?: 0; ch = st?.third ?: 1
                    ctrl = null; fmtp = emptyMap()
                }
                // session-level control comes before any m= line (type == null) and is returned separately
                l.startsWith("a=control:") -> { val v = l.substringAfter("a=control:").trim(); if (type == null) sessionControl = v else ctrl = v }
                l.startsWith("a=rtpmap:") && type != null -> {
                    val p = l.substringAfter("a=rtpmap:").split(" ", limit = 2)
                    if (p[0].toIntOrNull() == pt) {
                        val rtpmap = (p.getOrNull(1) ?: "").split("/")
                        // MPEG4-GENERIC/44100/2 gives clock 44100 and 2 channels, and missing
                        // channels default to 1.
                        enc = rtpmap[0]; clk = rtpmap.getOrNull(1)?.toIntOrNull() ?: clk; ch = rtpmap.getOrNull(2)?.toIntOrNull() ?: 1
                    }
                }
                l.startsWith("a=fmtp:") && type != null -> {
                    val p = l.substringAfter("a=fmtp:").split(" ", limit = 2)
                    // Pairs without = or with an empty key are dropped, and keys are lowercased.
                    if (p[0].toIntOrNull() == pt) fmtp = (p.getOrNull(1) ?: "").split(";").map { it.trim() }.mapNotNull {
                        val eq = it.indexOf('='); if (eq > 0) it.substring(0, eq).lowercase() to it.substring(eq + 1).trim() else null
                    }.toMap()
                }
            }
        }
        flush()
        return sessionControl to medias
    }

    /** Pick the audio media we can decode. */
    fun pickAudio(media: List<SdpMedia>) = media.filter { it.type == "audio" }.firstOrNull { it.encoding in SUPPORTED }
}
