/*
 * Runs the station listener under Robolectric against a camera served on loopback. One test starts
 * StationService and waits for the detections file and the live counters, then destroys the
 * service and reads the report flushed on stop. Another restarts a StationListener and counts its
 * named threads. The third holds a pipeline's lock so that an analysis is in flight when
 * StationAnalyzer.stop() is called. Stations.live is the shared state all three poll.
 */
package network.hone.app.station

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.IpCamera

@RunWith(RobolectricTestRunner::class)
class StationServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own camera, which stop()
     * closes.
     */
    private val cam = IpCamera().start()

    @Before fun phone() {
        StandIns.start()
        // Station conditions: on Wi-Fi and plugged in.
        IpCamera.wifiOnLoopback(ctx)
        // The broadcast is sticky, so a receiver registered later for ACTION_BATTERY_CHANGED gets
        // this intent at once, with EXTRA_PLUGGED set to AC.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
    }

    @After fun stop() = cam.close()

    /**
     * Polls every 100 ms until the condition holds or ms elapse, then checks once more so that a
     * condition met at the deadline still counts.
     */
    private fun waitFor(ms: Long, what: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!what() && System.currentTimeMillis() < until) Thread.sleep(100)
        return what()
    }

    @Test fun serviceListensToTheCameraAndLeavesDetectionsAndAReport() {
        val st = Station("a1b2c3d4e5f60718", "Garden", cam.host, cam.rtspPort, cam.path, cam.onvifUrl,
            "PCMU", 8000, "C", null, "serial", true, System.currentTimeMillis())
        StationStore.save(ctx, st)
        StationStore.saveCreds(ctx, st.id, cam.user, cam.pass)
        // Creates the service and delivers one start command with flags 0 and start id 1.
        val svc = Robolectric.buildService(StationService::class.java).create().startCommand(0, 1)
        val dir = StationStore.dataDir(ctx, st.id)
        val detections = File(dir, "detections.jsonl")
        // One 5 s frame at real time, then the classifier.
        assertTrue(waitFor(20_000) { detections.exists() && (Stations.live.value[st.id]?.birds ?: 0) > 0 })
        val live = Stations.live.value.getValue(st.id)
        assertEquals(true, live.reachable)
        assertTrue(live.frames >= 1 && live.lastFrameMs > 0)
        assertEquals("Turdus merula", JSONObject(detections.readLines().first()).getString("name"))

        // Stopping the service ends the listener, which flushes the window into a report.
        svc.destroy()
        val reports = File(dir, "reports.jsonl")
        assertTrue(waitFor(5_000) { reports.exists() })
        val report = JSONObject(reports.readLines().last())
        assertEquals(st.id, report.getString("station"))
        assertEquals(0, report.getInt("frames_discarded_human"))
        assertEquals("Turdus merula", report.getJSONArray("species").getJSONObject(0).getString("name"))
    }

    @Test fun aListenerStoppedAndStartedAgainKeepsOneConnection() {
        val st = Station("0f1e2d3c4b5a6978", "Hedge", cam.host, cam.rtspPort, cam.path, cam.onvifUrl,
            "PCMU", 8000, "C", null, "serial", true, System.currentTimeMillis())
        StationStore.saveCreds(ctx, st.id, cam.user, cam.pass)
        val listener = StationListener(ctx, st)
        // Counts live threads named hone-station- followed by the first six characters of this
        // station's id.
        fun threads() = Thread.getAllStackTraces().keys.count { it.name == "hone-station-0f1e2d" && it.isAlive }
        listener.start()
        assertTrue(waitFor(20_000) { Stations.live.value[st.id]?.running == true })
        listener.stop()
        listener.start()
        // The stopped thread ends at the camera's next packet; only the new one streams on.
        assertTrue(waitFor(5_000) { threads() == 1 })
        listener.stop()
    }

    @Test fun stopLetsTheFrameInAnalysisEndBeforeThePerchCloses() {
        val st = Station("9a8b7c6d5e4f3021", "Pond", cam.host, cam.rtspPort, cam.path, cam.onvifUrl,
            "PCMU", 8000, "C", null, "serial", true, System.currentTimeMillis())
        val pipeline = StationPipeline(ctx, st, 32_000)
        // Five seconds of a 2500 Hz sine at amplitude 0.3, which is 160000 samples at 32000 Hz.
        val frame = FloatArray(160_000) { 0.3f * sin(2 * PI * 2500 * it / 32_000).toFloat() }
        var framesAtStop = -1L
        // stop() runs on its own thread because it may block while this test holds the pipeline.
        // The frame count is read right after stop() returns.
        val stopper = Thread { StationAnalyzer.stop(); framesAtStop = Stations.live.value[st.id]?.frames ?: 0 }
        // The listener's flush holds the pipeline as this test does here: the worker takes the frame
        // and waits inside analyze while stop() is called.
        synchronized(pipeline) {
            StationAnalyzer.submit(ctx, pipeline, frame)
            assertTrue(waitFor(20_000) {
                Thread.getAllStackTraces().any { (t, stack) -> t.name == "hone-station-perch" &&
                    t.state == Thread.State.BLOCKED && stack.any { it.methodName == "analyze" } }
            })
            stopper.start()
            // While holding the lock, the test only waits for stopper to settle: WAITING if stop()
            // waits for the frame, TERMINATED if it does not. framesAtStop then shows which
            // happened.
            assertTrue(waitFor(5_000) { stopper.state == Thread.State.TERMINATED || stopper.state == Thread.State.WAITING })
        }
        stopper.join(20_000)
        assertEquals(1L, framesAtStop)
    }
}
