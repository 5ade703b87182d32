package network.hone.app.station

/**
 * AAC is built through the caller's factory. A null factory makes AAC tracks unsupported, the same
 * as unknown encodings.
 */
object AudioDecoders {
    /** Output rate without decoding a packet: AAC from its config, else the clock rate. */
    fun rateOf(m: SdpMedia): Int = when (m.encoding) {
        "MPEG4-GENERIC" -> m.fmtp["config"]?.let { Rtp.aacConfig(it)?.first } ?: m.clockRate
        else -> m.clockRate
    }

    /** The decoder for a track, or null if the encoding isn't supported (AAC needs [aac]). */
    fun forMedia(m: SdpMedia, aac: ((SdpMedia) -> AudioDecoder)?): AudioDecoder? = when (m.encoding) {
        "MPEG4-GENERIC" -> aac?.invoke(m)
        "L16", "PCMU", "PCMA" -> PcmDecoder(m)
        else -> null
    }
}
