package network.hone.app.station

/** One RTP audio payload -> PCM, whatever the codec. */
interface AudioDecoder : AutoCloseable {
    /** Output rate -- G.711 and L16 are as signalled; AAC from its config. */
    val rate: Int
    fun decode(payload: ByteArray): FloatArray
    /**
     * The default is a no-op for decoders holding no resources.
     */
    override fun close() {}
}
