/*
 * Drives SensorCommitClient against the chain through a SensorTransport that turns a missing
 * ChainHttp response into status 0 with body "offline". One test walks through a sensor's life.
 * Enrolment is refused unless the owner's posting key signs it. A device-signed batch becomes the
 * head at seq 1, and a batch signed by the posting key is refused. FlipperFrameSummary then counts
 * the committed frame, and a posting-key revoke removes the sensor.
 */
package network.hone.app.data

import java.nio.file.Files
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import network.hone.app.telemetry.Canonical
import network.hone.app.ui.screens.FlipperFrameSummary
import network.hone.app.ui.screens.FlipperInfo
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sensor enrolment (owner's posting key) and device-signed commits through SensorCommitClient. */
class SensorCommitChainTest {
    private fun seed() = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val posting = seed()
    private val device = seed()
    private val owner = "erin" + System.nanoTime().toString(36)
    /**
     * The sensor id embeds the first 8 hex characters of the device public key; the FlipperInfo
     * below gets them back with split('-')[1].
     */
    private val sensor = "flipper-${Canonical.hex(Canonical.pubOf(device)).take(8)}-subghz"
    private val chain = SensorTransport { path, body ->
        ChainHttp.postJson(path, body)?.let { SensorHttpResponse(it.first, it.second) } ?: SensorHttpResponse(0, "offline")
    }

    private fun signer(key: ByteArray) = SensorSigner { Canonical.sign(key, String(it)) }

    @Test fun enrolledDeviceCommitsThroughItsHeadAndOthersAreRefused() {
        StandIns.start()
        StandIns.account(owner, 0, null, posting = Canonical.hex(Canonical.pubOf(posting)))
        val engine = DeviceSyncEngine(FileDeviceLogStore(Files.createTempDirectory("devlog").toFile()),
            HttpHeadSource { ChainHttp.getWithCode(it) }, { _, _ -> })
        val client = SensorCommitClient("hone", chain, engine)
        val devicePub = Canonical.hex(Canonical.pubOf(device))

        // The device key signs instead of the posting key, so the chain answers 400 and enrols
        // nothing, as the 404 that follows shows.
        assertEquals(400, client.enrollDevice(sensor, owner, devicePub, signer(device)).status)
        assertEquals(404, ChainHttp.getWithCode("/api/sensor/$sensor")!!.first)
        assertEquals(200, client.enrollDevice(sensor, owner, devicePub, signer(posting)).status)
        assertEquals(devicePub, JSONObject(ChainHttp.getWithCode("/api/sensor/$sensor")!!.second!!).getString("device_pubkey"))

        val batch = SensorReadingBatch(sensor, owner, "ab".repeat(32), 12, "continuous")
        val ok = client.postReading(batch, signer(device))
        assertTrue(ok.body, JSONObject(ok.body).getBoolean("accepted"))
        val head = JSONObject(ChainHttp.get("/api/device/$sensor/head")!!).getJSONObject("head")
        assertEquals(1L, head.getLong("seq"))
        assertEquals(JSONObject(ok.body).getString("hash"), head.getString("head_hash"))
        // A new hash signed with the posting key is refused: only the enrolled device key may sign
        // readings.
        assertEquals(400, client.postReading(batch.copy(batchHash = "cd".repeat(32)), signer(posting)).status)
        // The relay lists the frames the chain took from this owner's Flipper.
        val info = FlipperInfo(sensor.split('-')[1], owner, 90, false, false, emptyList(), 0, 0, 0, 0)
        // Counts frames from the last minute; the one accepted batch gives one frame, and it is
        // verified.
        val (frames, verified, _) = runBlocking { FlipperFrameSummary(info, System.currentTimeMillis() - 60_000).load()!! }
        assertEquals(1 to 1, frames to verified)

        assertEquals(200, client.revokeDevice(sensor, owner, signer(posting)).status)
        assertEquals(404, ChainHttp.getWithCode("/api/sensor/$sensor")!!.first)
    }
}
