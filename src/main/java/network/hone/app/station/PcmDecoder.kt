package network.hone.app.station

/** G.711 (PCMU/PCMA) and L16 payloads -> mono floats through [G711], at the track's clock rate. */
class PcmDecoder(private val media: SdpMedia) : AudioDecoder {
    override val rate: Int = media.clockRate
    override fun decode(payload: ByteArray): FloatArray = G711.decode(media.encoding, payload, media.channels)
}
