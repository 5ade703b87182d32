/*
 * Checks the SDP parser and the G711 decoder. The parser turns a camera's session description into
 * a session control URL and a list of media entries, and picks the audio track. The decoder
 * handles companded and linear PCM.
 */
package network.hone.app.station

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SdpG711Test {
    /**
     * There are three media sections. The first is video. The second is an AAC track whose fmtp
     * has a mixed-case key and an entry with an empty key. The third is a PCMU track on static
     * payload 0 with no rtpmap line.
     */
    private val sdp = """
        v=0
        a=control:rtsp://cam/stream
        m=video 0 RTP/AVP 96
        a=rtpmap:96 H264/90000
        a=control:track1
        m=audio 0 RTP/AVP 97
        a=rtpmap:97 MPEG4-GENERIC/16000
        a=fmtp:97 streamtype=5; Mode=AAC-hbr; =bad
        a=control:track2
        m=audio 0 RTP/AVP 0
        a=control:track3
    """.trimIndent()

    @Test fun parsesSessionControlTracksAndPicksFirstDecodableAudio() {
        val (content, media) = Sdp.parse(sdp)
        assertEquals("rtsp://cam/stream", content)
        assertEquals(listOf("video", "audio", "audio"), media.map { it.type })
        val aac = media[1]
        assertEquals("MPEG4-GENERIC" to 16000, aac.encoding to aac.clockRate)
        assertEquals(1, aac.channels)
        // Keys come back lowercased, and the entry with an empty key is dropped.
        assertEquals(mapOf("streamtype" to "5", "mode" to "AAC-hbr"), aac.fmtp)
        assertEquals("track2", Sdp.pickAudio(media)?.control)
        // A static payload type needs no rtpmap line.
        assertEquals(SdpMedia("audio", 0, "PCMU", 8000, 1, "track3", emptyMap()), media[2])
        assertNull(Sdp.pickAudio(media.take(1)))
    }

    @Test fun decodesCompandedAndLinearPcm() {
        // Mu-law 0xFF and A-law 0xD5 are the zero codes; 0x00 and 0x2A the loudest negatives.
        assertEquals(0, G711.ulaw(0xFF))
        assertEquals(-32124, G711.ulaw(0x00))
        assertEquals(8, G711.alaw(0xD5))
        assertEquals(-32256, G711.alaw(0x2A))
        // Big-endian 0x4000 is 16384, half of 32768. The trailing 0xFFFE has no second channel, so
        // one value results.
        val l16 = G711.decode("L16", byteArrayOf(0x40, 0, 0x40, 0, 0xFF.toByte(), 0xFE.toByte()), channels = 2)
        assertEquals(1, l16.size)
        assertEquals(0.5f, l16[0], 1e-6f)
        assertEquals(0, G711.decode("OPUS", ByteArray(4)).size)
    }
}
