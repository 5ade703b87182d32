/*
 * Runs signed sensor summaries through DeviceSyncEngine. Its FileDeviceLogStore keeps the device's
 * local record in a fresh temp folder, and its head source reads the chain's device head over
 * ChainHttp. submit gives the engine a callback that takes the next seq and previous hash, signs
 * the canonical summary message, posts it and returns Accepted, Paused or Rejected. Each instance
 * makes a new random seed, account and device id, so runs don't share a history.
 */
package network.hone.app.data

import java.nio.file.Files
import java.security.SecureRandom
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.SensorSummaryWire
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Signed sensor summaries through the device-history engine against the chain's heads. */
class DeviceHistoryChainTest {
    private val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val account = "dave" + System.nanoTime().toString(36)
    private val owner = "$account@" + Canonical.hex(Canonical.pubOf(seed))
    private val device = "coverage-" + owner.takeLast(16)
    /**
     * Collects the device keys the engine passes to its mismatch callback, one for each paused
     * submit.
     */
    private val mismatches = ArrayList<String>()

    @Before fun genesis() {
        StandIns.start()
        StandIns.account(account, 0, null)
    }

    private fun engine() = DeviceSyncEngine(FileDeviceLogStore(Files.createTempDirectory("devlog").toFile()),
        HttpHeadSource { ChainHttp.getWithCode(it) }, { key, _ -> mismatches += key })

    private fun submit(e: DeviceSyncEngine, window: Long, key: ByteArray = seed) = e.submit(device) { seq, prev ->
        val m = mapOf("wifi.ap_count" to 12L, "ble.crowd" to 3L)
        val msg = SensorSummaryWire.message("hone", device, owner, "", "872830828ffffff", window, m, seq, prev)
        val body = SensorSummaryWire.body(device, owner, "", "872830828ffffff", window, m,
            Canonical.hex(Canonical.sign(key, msg)), seq, prev)
        ChainHttp.postJson("/api/sensor/summary", body).let { DeviceSyncEngine.Post(it?.first ?: 0, it?.second ?: "") }
    }

    @Test fun summariesExtendTheHeadAndACopiedDevicePauses() {
        val phone = engine()
        assertEquals(1L, (submit(phone, 100) as DeviceSyncEngine.Outcome.Accepted).seq)
        val second = submit(phone, 101) as DeviceSyncEngine.Outcome.Accepted
        assertEquals(2L, second.seq)
        val u = HoneChain.usefulness(owner)!!
        // Two accepted summaries of two metrics each give four pending claims.
        assertEquals(4, u.pending)
        assertEquals(setOf("wifi.ap_count", "ble.crowd"), u.claims.map { it.metric }.toSet())

        // A restored copy has no record of seq 2: it stops before signing anything.
        assertEquals(DeviceSyncEngine.Outcome.Paused, submit(engine(), 102))
        assertEquals(listOf(device), mismatches)
    }

    @Test fun summaryNotSignedByTheOwnersSeatIsRejected() {
        // A fresh ByteArray(32) is not the owner's random seed, so the signature doesn't match the
        // owner's seat key and no claim is recorded.
        val out = submit(engine(), 200, ByteArray(32))
        assertTrue(out is DeviceSyncEngine.Outcome.Rejected)
        assertEquals(0, HoneChain.usefulness(owner)!!.claims.size)
    }
}
