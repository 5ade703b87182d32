/*
 * Follows one path from enrolment to the Flipper's SD card. The phone's witness account enrols the
 * Flipper's sub-GHz sensor with the owner's posting key and posts one device-signed reading. Then
 * the Flipper is plugged in, the announce scanner starts, and the Flipper announces with sync on.
 * The test polls until FlipperSync has written IN_PATH and checks that file byte by byte against
 * the chain's head for the sensor.
 */
package network.hone.app.data

import android.Manifest
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.SecureRandom
import java.util.zip.CRC32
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
class FlipperSyncTest {
    private fun seed() = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Signs the bytes it is given, read as UTF-8 text, since Canonical.sign takes a string.
     */
    private fun signer(key: ByteArray) = SensorSigner { Canonical.sign(key, String(it)) }

    @Test fun anAnnounceWithSyncOnWritesTheEnrolledSensorsChainHeadToTheFlipper() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        val posting = seed()
        val device = seed()
        val owner = "fs" + System.nanoTime().toString(36)
        File(app.filesDir, "hone-node").mkdirs()
        File(app.filesDir, "hone-node/witness_account").writeText(owner)
        StandIns.account(owner, 0, null, posting = Canonical.hex(Canonical.pubOf(posting)))
        val flipper = FlipperStandIn(device, owner)

        // Its sub-GHz sensor is enrolled and has one commit on the chain.
        val sensor = "flipper-${flipper.id}-subghz"
        val chain = SensorTransport { path, body ->
            ChainHttp.postJson(path, body)?.let { SensorHttpResponse(it.first, it.second) } ?: SensorHttpResponse(0, "offline")
        }
        val client = SensorCommitClient("hone", chain, DeviceSyncEngine(FileDeviceLogStore(Files.createTempDirectory("devlog").toFile()),
            HttpHeadSource { ChainHttp.getWithCode(it) }, { _, _ -> }))
        assertEquals(200, client.enrollDevice(sensor, owner, Canonical.hex(flipper.pubkey), signer(posting)).status)
        assertEquals(200, client.postReading(SensorReadingBatch(sensor, owner, "ab".repeat(32), 12, "continuous"), signer(device)).status)
        val head = JSONObject(ChainHttp.get("/api/device/$sensor/head")!!).getJSONObject("head")

        flipper.plugIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        HoneAnnounceScanner.start(app)
        flipper.announce(app, syncOn = true)
        // Polls for up to 15 s, idling the main looper on each 50 ms pass so posted work runs; a
        // timeout message carries FlipperSync.lastResult.
        val end = System.currentTimeMillis() + 15_000
        while (flipper.file(FlipperSync.IN_PATH) == null) {
            assertTrue("no chain_head.in on the Flipper (${FlipperSync.lastResult})", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val f = flipper.file(FlipperSync.IN_PATH)!!
        // The file is read little-endian. The four-character HSH1 tag is at 0..3, F_ON at byte 4
        // and 1 at byte 5, and the Flipper id at 8..15. One 38-byte entry sits at 16..53: group,
        // presence, seq as a 4-byte int and the 32-byte head hash. A CRC32 over bytes 0..53 is
        // stored at 54.
        val b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("HSH1", String(f, 0, 4))
        assertEquals(listOf(FlipperSync.F_ON, 1), listOf(f[4].toInt(), f[5].toInt()))
        assertEquals(flipper.id, Canonical.hex(f.copyOfRange(8, 16)))
        assertEquals(listOf(0, 1), listOf(f[16].toInt(), f[17].toInt()))   // group subghz, head present
        assertEquals(head.getLong("seq"), b.getInt(18).toLong())
        assertEquals(head.getString("head_hash"), Canonical.hex(f.copyOfRange(22, 54)))
        assertEquals(CRC32().apply { update(f, 0, 54) }.value.toInt(), b.getInt(54))
    }
}
