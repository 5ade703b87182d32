package network.hone.app.data

import android.Manifest
import android.app.Application
import android.os.Looper
import java.io.File
import java.security.SecureRandom
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FlipperStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FlipperStandIn.Connection::class])
class HoneAnnounceScannerTest {
    @Test fun aFlippersSyncedCommitsAreRelayedToTheChainEachExtendingTheHeadWrittenBackToIt() {
        val app = RuntimeEnvironment.getApplication()
        val flipper = enrolledFlipper(app, "fc" + System.nanoTime().toString(36))
        val sensor = "flipper-${flipper.id}-subghz"
        flipper.plugIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        HoneAnnounceScanner.start(app)
        fun head(seq: Long) = await("the chain's head of $sensor never reached seq $seq") {
            JSONObject(ChainHttp.get("/api/device/$sensor/head")!!).optJSONObject("head")?.takeIf { it.getLong("seq") == seq }
        }

        // Heard, checked against its key on the chain and relayed; the new head goes back to its SD card.
        assertEquals(1L, flipper.commit(app, "subghz", 12, syncOn = true))
        val first = head(1).getString("head_hash")
        await("the new head was not written to the Flipper") {
            flipper.file(FlipperSync.IN_PATH)?.takeIf { Canonical.hex(it.copyOfRange(22, 54)) == first }
        }
        // Its next commit continues from that head, and the chain takes it as the one after.
        assertEquals(2L, flipper.commit(app, "subghz", 30, syncOn = true))
        head(2)
        assertEquals(listOf(12, 30), FlipperLog.read(app, 0).map { it.n })
    }
}

/** A Flipper owned by a new witness account on this phone, its sub-GHz sensor enrolled on the chain. */
internal fun enrolledFlipper(app: Application, owner: String): FlipperStandIn {
    StandIns.start()
    File(app.filesDir, "hone-node").mkdirs()
    File(app.filesDir, "hone-node/witness_account").writeText(owner)
    return FlipperStandIn(ByteArray(32).also { SecureRandom().nextBytes(it) }, owner).also {
        StandIns.sensor("flipper-${it.id}-subghz", owner, Canonical.hex(it.pubkey))
    }
}

/** Waits up to 15 s, idling the main looper, for [value] to give something. */
internal fun <T : Any> await(what: String, value: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        value()?.let { return it }
        assertTrue("$what (${FlipperSync.lastResult})", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
