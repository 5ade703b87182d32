/*
 * Feeds each RTP AAC payload into an Android MediaCodec decoder configured from the track's hex
 * config, and returns the PCM the codec has ready, averaged down to mono floats. The constructor
 * parses the config for rate and channel count, sets it as codec-specific data and starts the
 * codec, so decode can be called at once; close stops and releases it. Output can lag input,
 * because each decode returns only frames already decoded.
 */
package network.hone.app.station

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Decodes AAC (MPEG4-GENERIC) payloads to mono floats via MediaCodec. */
class AacDecoder(media: SdpMedia) : AudioDecoder {
    override val rate: Int
    private val codec: MediaCodec
    private val info = MediaCodec.BufferInfo()
    private var outChannels = 1

    private val cfg: String = media.fmtp["config"] ?: error("AAC track without config")

    init {
        val (r, ch) = Rtp.aacConfig(cfg) ?: error("bad AAC config")
        rate = r
        codec = MediaCodec.createDecoderByType(MIME)
        val fmt = MediaFormat.createAudioFormat(MIME, r, ch)
        // codec-specific-data straight from the hex config of the track
        fmt.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(
            cfg.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        codec.configure(fmt, null, null, 0)
        codec.start()
        outChannels = ch
    }

    override fun decode(payload: ByteArray): FloatArray {
        // Waits up to 10 ms for an input buffer; if none frees up, the payload is dropped.
        val ii = codec.dequeueInputBuffer(10_000)
        if (ii >= 0) {
            codec.getInputBuffer(ii)!!.apply { clear(); put(payload) }
            codec.queueInputBuffer(ii, 0, payload.size, System.nanoTime() / 1000, 0)
        }
        var out = FloatArray(0)
        while (true) {
            // A timeout of 0 drains only what is ready without blocking; the format-change signal
            // updates the channel count before the next buffer is read.
            val oi = codec.dequeueOutputBuffer(info, 0)
            if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outChannels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                continue
            }
            if (oi < 0) break
            val pcm = codec.getOutputBuffer(oi)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Samples are averaged across channels, so a stereo frame of 16384 and -16384 gives 0.
            val frames = pcm.remaining() / outChannels.coerceAtLeast(1)
            val chunk = FloatArray(frames)
            for (f in 0 until frames) {
                var s = 0f
                for (c in 0 until outChannels) s += pcm.get(f * outChannels + c) / 32768f
                chunk[f] = s / outChannels
            }
            out += chunk
            codec.releaseOutputBuffer(oi, false)
        }
        return out
    }

    override fun close() { runCatching { codec.stop() }; runCatching { codec.release() } }

    private companion object { const val MIME = android.media.MediaFormat.MIMETYPE_AUDIO_AAC }
}
