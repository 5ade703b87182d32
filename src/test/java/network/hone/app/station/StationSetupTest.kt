package network.hone.app.station

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.IpCamera

class StationSetupTest {
    // The app runs with the server stand-in's redirect; ONVIF on the loopback camera goes through it.
    init { network.hone.standin.StandIns.start() }
    private val cam = IpCamera().start()

    @After fun stop() = cam.close()

    @Test fun discoveredCameraConnectsThroughTheStreamOnvifNames() {
        // The sweep of the phone's /24 (loopback here) finds the RTSP port and the ONVIF service.
        val found = Discovery.discover("127.0.0.1").single { it.host == cam.host }
        assertEquals(cam.rtspPort, found.rtspPort)
        assertEquals(cam.onvifUrl, found.onvif)

        val r = StationSetup.connect(found, cam.user, cam.pass, seconds = 1)
        assertEquals(cam.rtspPort to cam.path, r.port to r.path)
        assertEquals("Loopback Cam L1", r.model)
        assertEquals("serial" to "LB-${cam.host}", r.idSource to r.idValue)
        assertEquals(listOf("PCMU", "C"), listOf(r.codec, r.tier))
        assertEquals(8000, r.rate)
        assertEquals(1, r.videoTracksSkipped)
        assertNotNull(r.noiseDb)
    }

    @Test fun probeFlagsRefusedLoginsAndUnreachableStreams() {
        val found = FoundCamera(cam.host, cam.rtspPort, cam.onvifUrl, null)
        // ONVIF refuses the password first, which ends the search.
        val bad = StationSetup.probe(found, cam.user, "nope")
        assertTrue(bad.unauthorized)
        // Without ONVIF only the fallback paths are tried, and this camera serves none of them.
        val lost = StationSetup.probe(found.copy(onvif = null), cam.user, cam.pass)
        assertFalse(lost.unauthorized || lost.audioStarved)
        assertEquals(false, lost.relayed)
    }
}
