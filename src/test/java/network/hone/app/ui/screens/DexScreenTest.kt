/*
 * Checks the species list screen against a sound detection log written straight into the app's
 * files. Two great tit detections are seeded before each test, so opening "Great Tit" shows "Heard
 * 2×". One test answers a detection with "That's it" and checks that both the stored label and
 * today's answer goal change. The other imports a picture through the system picker and checks
 * that it is stored for the species. A rule registers ComponentActivity with the package manager
 * before the compose rule launches it.
 */
package network.hone.app.ui.screens

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import network.hone.app.R
import network.hone.app.birds.Birds
import network.hone.app.birds.Today
import network.hone.standin.StandIns
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class DexScreenTest {
    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Order 0 makes this run before the compose rule (order 1) tries to start
        // ComponentActivity.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use fetches the current application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Two great tits heard in the last minutes, as sound sensing logs them. */
    @Before fun heard() {
        StandIns.start()
        val now = System.currentTimeMillis()
        // Writes one JSON object per line with time, Latin name and confidence: one entry 60 000
        // ms (1 min) ago at 91.0 and one 180 000 ms (3 min) ago at 78.0.
        File(ctx.filesDir, "hone-node/sound").apply { mkdirs() }.resolve("detections.jsonl").writeText(
            listOf(now - 60_000 to 91.0, now - 180_000 to 78.0).joinToString("") { (t, conf) ->
                JSONObject().put("t", t).put("name", "Parus major").put("conf", conf).toString() + "\n"
            })
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openGreatTit() {
        // Waits for the list, opens the species, then waits for "Heard 2×", which needs both
        // seeded detections to be counted.
        compose.setContent { DexScreen() }
        waitFor("Great Tit")
        compose.onNodeWithText("Great Tit").performClick()
        waitFor("Heard 2×")
    }

    @Test fun aHeardSpeciesOpensToItsRowsAndThatsItAnswersTodaysLabelGoal() {
        // A lambda, so every call recomputes today's goals from the current state instead of
        // keeping the first result.
        val answer = { Today.compute(ctx).goals.single { it.titleRes == R.string.orn_goal_answer } }
        assertFalse(answer().done)
        openGreatTit()
        // One "That's it" per heard row, so the two seeded detections give two buttons.
        assertEquals(2, compose.onAllNodesWithText("That's it").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("That's it")[0].performClick()
        compose.waitForIdle()
        // Answering the first row leaves exactly one stored label, and its value is true.
        assertEquals(listOf(true), Birds.labels(ctx).values.toList())
        assertTrue(answer().done)
    }

    @Test fun anImportedPhotoAppearsInTheStrip() {
        val png = File(ctx.cacheDir, "tit.png")
        // An 80×60 bitmap filled with one colour and saved as a lossless PNG in the cache dir
        // serves as the picked file.
        png.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3A6B35.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        openGreatTit()
        // The Import button sits further down a scrollable list, so the first scrollable container
        // is scrolled until it shows it.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Import"))
        compose.onNodeWithText("Import").performClick()
        // The Robolectric shadow records the picker intent the click started, and the test answers
        // it with RESULT_OK and a file URI to the PNG.
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("queued")
        // Exactly one photo is then kept for the Latin name.
        assertEquals(1, Birds.myPhotos(ctx, "Parus major").size)
    }
}
