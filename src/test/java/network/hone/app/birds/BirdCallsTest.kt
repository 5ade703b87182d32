/*
 * Checks that BirdCalls.fetch returns one recording with an https URL whose first four bytes read
 * RIFF, and that a second fetch for the same species returns the identical result object. An
 * unknown species gives Unavailable with a fixed reason.
 */
package network.hone.app.birds

import java.net.URL
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BirdCallsTest {
    @Test fun referenceCallsAreFetchedOnceAndAMissingSpeciesIsUnavailable() {
        StandIns.start()
        val ok = BirdCalls.fetch("Erithacus rubecula") as CallResult.Ok
        val rec = ok.recordings.single()
        assertTrue(rec.fileUrl.startsWith("https://"))
        assertEquals("RIFF", String(URL(rec.fileUrl).readBytes().copyOf(4)))
        // assertSame checks identity, so a refetch that built an equal but new result would fail.
        assertSame(ok, BirdCalls.fetch("Erithacus rubecula"))
        val none = BirdCalls.fetch("nothing") as CallResult.Unavailable
        assertEquals("reference calls are not available yet", none.reason)
    }
}
