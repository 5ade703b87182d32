package network.hone.app.data

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scanner's relay queue, in a class of its own: the scanner stays bound to the first test's app. */
@RunWith(RobolectricTestRunner::class)
class HoneAnnounceRelayTest {
    @Test fun aCommitQueuedWhileAFlushRunsIsRelayedOnce() {
        val app = RuntimeEnvironment.getApplication()
        val flipper = enrolledFlipper(app, "fr" + System.nanoTime().toString(36))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        HoneAnnounceScanner.start(app)
        flipper.announce(app)
        await("its key was not confirmed on the chain") {
            HoneAnnounceScanner.devices.value[flipper.id]?.takeIf { it.chainOwnerOk == true }
        }

        // Heard and queued, which starts a flush; the next pass starts while that one posts.
        flipper.commit(app, "subghz", 12)
        HoneAnnounceScanner.flush()
        await("the commit was not relayed") {
            HoneAnnounceScanner.devices.value[flipper.id]?.takeIf { it.queued == 0 && it.relayed > 0 }
        }
        Thread.sleep(1_000)
        assertEquals(1, HoneAnnounceScanner.devices.value[flipper.id]!!.relayed)
    }
}
