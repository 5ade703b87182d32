package network.hone.app.telemetry

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.SecureRandom
import network.hone.app.HostWork
import network.hone.app.account.AccountStore
import network.hone.app.data.HoneChain
import network.hone.app.raw.RawRecorder
import network.hone.app.raw.RawUploader
import network.hone.app.sightings.Cells
import network.hone.app.sightings.IdKeys
import network.hone.app.sightings.RoleKeys
import network.hone.app.sightings.SightingsEngine
import network.hone.app.station.Station
import network.hone.app.station.StationService
import network.hone.app.station.StationStore
import network.hone.app.station.StationSync
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = SightingsEngine.stop(app)

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test fun oneRoundUploadsEachQueueAndMarksItSentTheNextSendsNothingNewARefusedUploadIsKeptAside() {
        StandIns.start()
        // The phone is on Wi-Fi, where raw captures go up at once.
        stubs.IpCamera.wifiOnLoopback(app)
        // Sign up with the chain account's posting key on the phone (the owner the expert settings
        // name): the account service ties the email to the chain account, and this device's seat
        // is bound to it.
        val acct = "st" + System.nanoTime().toString(36)
        val posting = ByteArray(32).also { SecureRandom().nextBytes(it) }
        StandIns.account(acct, 0, null, posting = Canonical.hex(Canonical.pubOf(posting)))
        RoleKeys.set(app, "posting", posting)
        val settings = File(app.filesDir, "hone-node/sensor_settings.json").apply { parentFile?.mkdirs() }
        settings.writeText(JSONObject().put("owner", acct).toString())
        AccountStore.signup(app, "Ada", "$acct@mail.example", "password123", null, "I agree")
        settings.delete()
        assertEquals(acct, AccountStore.chain(app))
        assertEquals(acct, Telemetry.seatAccount(app))

        // A camera station heard a blackbird twice in the last closed window.
        val now = System.currentTimeMillis()
        val cell7 = Cells.cell(52.3702, 4.8952, 7)!!
        StationStore.save(app, Station("st1", "Garden", "127.0.0.9", 8554, "/live", null, "PCMU", 8000, "C", cell7,
            "mac", true, now - 3 * 3600_000L))
        val last = now - 15 * 60_000L
        File(StationStore.dataDir(app, "st1"), "detections.jsonl").writeText(
            "{\"t\":$last,\"name\":\"Turdus merula\",\"conf\":91.0}\n{\"t\":${last + 1000},\"name\":\"Turdus merula\",\"conf\":80.0}\n")
        // The sightings engine closes a raw window; a capture whose body no longer matches its
        // metadata waits beside it; a located coverage row is queued; a Flipper commit is queued.
        SightingsEngine.start(app)
        SightingsEngine.tick(app, IdKeys.windowStartMs(IdKeys.window() + 1) + 1_000)
        val q = RawRecorder.qdir(app)
        File(q, "0-bad.gz").writeBytes(byteArrayOf(1, 2, 3))
        File(q, "0-bad.json").writeText("{\"window\":0,\"cell\":null,\"sha256\":\"${"0".repeat(64)}\"}")
        assertEquals(2, RawUploader.queued(app))
        val store = SightingsEngine.storeOrNull()!!
        val covWindow = IdKeys.window() - 2
        store.putSummary(Cells.cell(52.3702, 4.8952, 9)!!, covWindow, "{\"wifi\":{\"ap_count\":3}}", true)
        FlipperPublisher.record(app, "flipper-0102", acct, "ab".repeat(32), 10, "subghz", "cd".repeat(64), "ef".repeat(32), cell7)
        val before = StandIns.stored()

        HostWork.run(app, StatusWorker::class.java)
        until("the raw queue to empty") { RawUploader.queued(app) == 0 }
        until("the coverage index") { StandIns.stored().getJSONArray("coverage").length() > before.getJSONArray("coverage").length() }
        // The chain took the coverage point: the row is marked sent.
        until("the coverage point") { store.queuedSummaries(10).none { it.second == covWindow } }
        // The chain holds both points under this seat: the coverage metric and the station's bird.
        val seat = "$acct@${Telemetry.seatPub(app)}"
        until("the bird chain point") { HoneChain.usefulness(seat)?.claims.orEmpty().any { it.metric == "bird.sp:turdus_merula" } }
        assertTrue(HoneChain.usefulness(seat)!!.claims.any { it.metric == "wifi.ap_count" && it.window == covWindow })
        val after = StandIns.stored()

        // Device status, signed as the account.
        assertEquals(acct, after.getJSONObject("status").getJSONObject(Telemetry.deviceId(app)).getString("account"))
        // The station's window: one sighting from the station, and the window is marked sent.
        val station = after.getJSONArray("sightings").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.getString("account") == acct && it.getString("source") == "station" }
        assertEquals(listOf("Turdus merula"), station.map { it.getString("latin") })
        assertEquals(StationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The raw window went up and into the phone's own store; the refused one is set aside.
        assertEquals(before.getJSONArray("uploads").length() + 1, after.getJSONArray("uploads").length())
        assertEquals(1, RawUploader.storeDir(app).listFiles()!!.count { it.name.endsWith(".gz") })
        assertEquals(setOf("0-bad.gz", "0-bad.json"), File(q, "refused").list()!!.toSet())
        // The coverage row reached the public index under the account; the Flipper commit the relay.
        val cov = after.getJSONArray("coverage").let { it.getJSONObject(it.length() - 1) }
        assertEquals(acct, cov.getString("account"))
        assertEquals(3L, cov.getJSONObject("metrics").getLong("wifi.ap_count"))
        assertEquals(0, FlipperPublisher.pending(app))
        assertTrue(after.getJSONArray("flipper").toString().contains("flipper-0102"))

        // A second round at once sends nothing new, nor does a forced station flush: its window is marked sent.
        HostWork.run(app, StatusWorker::class.java)
        StationSync.maybeFlush(app, force = true)
        Thread.sleep(500)
        val again = StandIns.stored()
        for (k in listOf("uploads", "coverage", "flipper", "sightings"))
            assertEquals(k, after.getJSONArray(k).length(), again.getJSONArray(k).length())
    }
}
