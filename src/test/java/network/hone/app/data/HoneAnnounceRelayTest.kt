package network.hone.app.data

import android.Manifest
import android.os.Looper
import java.io.File
import java.security.SecureRandom
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FlipperStandIn

/** The scanner's relay queue, in a class of its own: the scanner stays bound to the first test's app. */
@RunWith(RobolectricTestRunner::class)
class HoneAnnounceRelayTest {
    @Test fun aCommitQueuedWhileAFlushRunsIsRelayedOnce() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        val owner = "fr" + System.nanoTime().toString(36)
        File(app.filesDir, "hone-node").mkdirs()
        File(app.filesDir, "hone-node/witness_account").writeText(owner)
        val flipper = FlipperStandIn(ByteArray(32).also { SecureRandom().nextBytes(it) }, owner)
        StandIns.sensor("flipper-${flipper.id}-subghz", owner, Canonical.hex(flipper.pubkey))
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

    private fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            value()?.let { return it }
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
