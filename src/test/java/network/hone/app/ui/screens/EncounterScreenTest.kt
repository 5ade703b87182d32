/*
 * Feeds a synthetic tone to the microphone through Robolectric's ShadowAudioRecord, enables sound
 * sensing, and checks that the encounter screen for the great tit catches it live. The source
 * provider is called once per recording source and gives each one its own pitch, while a
 * per-source sample counter keeps each sine wave continuous across reads. After the screen offers
 * "Log it", the test checks the catch count and outcome stats, then taps the button to fire onLog.
 * Sensing is stopped and the audio source cleared after each test so later tests hear nothing.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.test.StandardTestDispatcher
import network.hone.app.birds.Catches
import network.hone.app.sound.SoundSensing
import network.hone.standin.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EncounterScreenTest {
    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Order 0 registers ComponentActivity before the compose rule at order 1 launches it.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule(StandardTestDispatcher())

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The microphone hears a bird whistling between 5 and 6 kHz, the band the model stand-in
     * gives to the great tit; each 5 s frame holds another note, as a live bird's calls differ.
     */
    @Before fun greatTitSinging() {
        StandIns.start()
        // Recording needs RECORD_AUDIO granted first, or sensing could not open the microphone.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var frame = 0
        ShadowAudioRecord.setSourceProvider {
            // Each new source steps the pitch by 100 Hz and wraps every 8 frames: frame 0 gives
            // 5150 Hz, frame 7 gives 5850 Hz and frame 8 gives 5150 Hz again, so every note stays
            // inside 5–6 kHz.
            val hz = 5_150.0 + 100 * (frame++ % 8)
            var n = 0
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Fills the requested span with a sine of amplitude 0.3 sampled at 32 000 Hz; n is
                 * never reset, so the wave continues across reads, and the full size is always
                 * reported as read.
                 */
                override fun readInFloatArray(a: FloatArray, off: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) a[off + i] = (0.3 * sin(2 * PI * hz * n++ / 32_000)).toFloat()
                    return size
                }
            }
        }
        // Sensing is switched on only after the audio source is in place, so its first read
        // already hears the tone.
        SoundSensing.acceptNoticeAndEnable(ctx)
    }

    /**
     * Stops sensing and clears the audio source so they do not carry into the next test.
     */
    @After fun quiet() { SoundSensing.stop(); ShadowAudioRecord.clearSource() }

    @Test fun theTargetHeardLiveIsCaughtAndLogged() {
        var logged = false
        compose.setContent { EncounterScreen("Parus major", onLog = { logged = true }, onClose = {}) }
        // Allows up to 60 s, since the catch needs recorded frames to be classified before "Log
        // it" appears.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Log it").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, Catches.count(ctx, "Parus major"))
        // The stats map holds outcome counts under "outcomes"; a single live catch gives exactly
        // caught → 1.
        assertEquals(mapOf("caught" to 1), Catches.stats(ctx)["outcomes"])
        compose.onNodeWithText("Log it").performClick()
        assertTrue(logged)
    }
}
