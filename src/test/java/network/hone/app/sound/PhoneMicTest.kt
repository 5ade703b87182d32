package network.hone.app.sound

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.test.StandardTestDispatcher
import network.hone.app.ui.screens.ListenScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** Phone-mic listening: the Listen tab's sound card, the mic fed through Robolectric's AudioRecord. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Instrumented so that the sensing loop's clock is Robolectric's, which the test moves on.
@Config(instrumentedPackages = ["network.hone.app.sound.SoundSensing"])
class PhoneMicTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @Before fun clock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @After fun off() {
        SoundSensing.disable(app)
        ShadowAudioRecord.clearSource()
        // Cancelling is cooperative and a frame read blocks, so the loop first ends the read it is
        // in: wait until no thread runs it, so that nothing of it lands in the next test.
        loopEnded()
        MicAlerts.clearSilenced(app)
    }

    private fun loopEnded() {
        var polls = 0
        while (polls++ < 1_500 && Thread.getAllStackTraces().values.any { stack ->
                stack.any { it.className.startsWith(SoundSensing::class.java.name) } }) Thread.sleep(20)
    }

    /** The mic hears [wave] (sample index at 32 kHz to value). */
    private fun hear(wave: (Int) -> Float) {
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in 0 until n) a[off + i] = wave(t++)
                return n
            }
        })
    }

    private fun switchOnFromListenTab() {
        rule.setContent { ListenScreen() }
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("I have checked my local laws", substring = true).performClick()
        rule.onNodeWithText("Enable").performClick()
        rule.waitForIdle()
    }

    @Test fun toneHeardFromListenTabGivesDetectionsAndAWindowReport() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        hear { i -> 0.3f * sin(2 * PI * 3000 * i / 32_000).toFloat() }
        switchOnFromListenTab()
        // The detection reaches the flow on the sensing thread; the screen shows it a frame later.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("SINGING NOW").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Erithacus rubecula · 99%", substring = true).assertExists()
        assertTrue(File(app.filesDir, "hone-node/sound/detections.jsonl").readText().contains("Erithacus rubecula"))
        // Each detection is followed by voice (the Voiceprints library): the first call is a new bird.
        assertTrue(File(app.filesDir, "hone-node/sound/voiceprint-shadow.jsonl").readText().contains("\"new_cluster\":true"))

        // The next burst starts in a new 15-minute window, which closes the first one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        rule.waitUntil(30_000) { SoundSensing.live.value.reportsStored > 0 }
        val report = SoundSensing.drainReports().single()
        assertEquals(0, report.getInt("frames_discarded_human"))
        assertEquals("Erithacus rubecula", report.getJSONArray("species").getJSONObject(0).getString("name"))
        assertTrue(report.getInt("listen_seconds") >= 10)
    }

    @Test fun aFrameOfSpeechIsDroppedUnheard() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A voice: a 140 Hz fundamental and its harmonics.
        hear { i -> (1..20).sumOf { h -> sin(2 * PI * 140 * h * i / 32_000) / h }.toFloat() * 0.1f }
        val before = SoundSensing.live.value
        SoundSensing.acceptNoticeAndEnable(app)
        rule.waitUntil(30_000) { SoundSensing.live.value.framesHuman > before.framesHuman }
        val now = SoundSensing.live.value
        assertEquals(now.framesHeard - before.framesHeard, now.framesHuman - before.framesHuman)
        assertEquals(before.recent, now.recent)
        assertFalse(File(app.filesDir, "hone-node/sound/detections.jsonl").exists())
    }

    @Test fun aMicSilencedByAndroidIsShownAndNoticed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        hear { 0f }
        SoundSensing.acceptNoticeAndEnable(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notice and the status line are written one after the other by the sensing thread.
        rule.waitUntil(30_000) {
            nm.allNotifications.any { "silenced" in it.extras.getCharSequence("android.text").toString() } &&
                SoundSensing.live.value.status == "microphone silenced by Android: open HONE to resume"
        }
        assertEquals("silenced", SoundSensing.live.value.mic)
    }

    @Test fun switchedOffDuringABurstTheLoopRecordsNoMoreAndStaysOff() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first read blocks until the test lets it go, so sensing is switched off mid-burst.
        val reading = CountDownLatch(1)
        val letGo = CountDownLatch(1)
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
                if (reads.getAndIncrement() == 0) { reading.countDown(); letGo.await() }
                for (i in 0 until n) a[off + i] = 0.3f * sin(2 * PI * 3000 * i / 32_000).toFloat()
                return n
            }
        })
        SoundSensing.acceptNoticeAndEnable(app)
        assertTrue(reading.await(30, TimeUnit.SECONDS))
        SoundSensing.disable(app)
        letGo.countDown()
        loopEnded()
        assertEquals("off", SoundSensing.live.value.status)
        assertEquals(1, reads.get())
    }

    @Test fun withoutTheMicPermissionTheCardAsksForIt() {
        switchOnFromListenTab()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        assertFalse(SoundSensing.isEnabled(app))
    }
}
