/*
 * Tests RtspAudioClient against the local IpCamera stub. It logs in with digest, picks the audio
 * track over the video one, and streams PCMU that PcmDecoder turns into samples. It also checks
 * that refused logins and unknown paths surface as RtspException codes, and that a Basic-only
 * camera still opens. Every camera started is kept so @After closes it.
 */
package network.hone.app.station

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.IpCamera

class RtspAudioClientTest {
    private val cams = ArrayList<IpCamera>()
    private fun camera(basicOnly: Boolean = false) = IpCamera(basicOnly = basicOnly).start().also { cams += it }

    @After fun stop() = cams.forEach { it.close() }

    /**
     * fail throws an AssertionError, which this catch does not take. A block that succeeds
     * therefore fails the test, and -1 is never returned.
     */
    private fun code(block: () -> Unit): Int = try { block(); fail("no RtspException"); -1 } catch (e: RtspException) { e.code }

    @Test fun digestLoginPicksTheAudioTrackAndStreamsItsSound() {
        val cam = camera()
        RtspAudioClient(cam.host, cam.rtspPort, cam.path, cam.user, cam.pass).use { c ->
            val media = c.open()
            assertEquals("PCMU" to 8000, media.encoding to media.clockRate)
            assertEquals(1, c.videoTracksSkipped)
            val dec = PcmDecoder(media)
            var samples = 0
            var peak = 0f
            val t0 = System.currentTimeMillis()
            // Streaming stops at 8000 samples, one second at the 8000 Hz clock rate, or after 5
            // seconds, whichever comes first.
            c.stream({ samples >= 8000 || System.currentTimeMillis() - t0 > 5000 }) { payload, _, _ ->
                val pcm = dec.decode(payload)
                samples += pcm.size
                pcm.forEach { peak = maxOf(peak, kotlin.math.abs(it)) }
            }
            // A second of audio, with the chirps well above the hiss.
            assertTrue(samples >= 8000)
            assertTrue(peak > 0.3f)
            // RTCP on the other channel is not counted as audio, but its bytes are.
            assertTrue(c.bytesIn > samples)
        }
    }

    @Test fun refusedLoginsAndMissingStreamsAreRtspErrors() {
        val cam = camera()
        assertEquals(401, code { RtspAudioClient(cam.host, cam.rtspPort, cam.path, cam.user, "wrong").use { it.open() } })
        // Sending no credentials is refused with 401, the same code as a wrong password.
        assertEquals(401, code { RtspAudioClient(cam.host, cam.rtspPort, cam.path, null, null).use { it.open() } })
        // An unknown path gives 404.
        assertEquals(404, code { RtspAudioClient(cam.host, cam.rtspPort, "/stream1", cam.user, cam.pass).use { it.open() } })
        // A camera offering Basic alone is logged in with Basic.
        val basic = camera(basicOnly = true)
        RtspAudioClient(basic.host, basic.rtspPort, basic.path, basic.user, basic.pass).use {
            assertEquals("PCMU", it.open().encoding)
        }
    }
}
