/*
 * Runs the whole app from MainActivity through the Devices tab into the node's Details view,
 * starts this phone's helper, checks what the running node shows and stops it again. After every
 * tap the test waits for text from the next state, because the compose rule runs on a
 * StandardTestDispatcher and the screen changes asynchronously.
 */
package network.hone.app.ui.screens

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.annotation.Config
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import network.hone.app.MainActivity
import network.hone.app.data.LiveChain
import network.hone.app.ui.AppMode
import network.hone.standin.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The h3000dp qualifier makes the screen 3000 dp tall, so more rows of the Devices screens are
 * laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h3000dp")
class DeviceScreenTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Polls the semantics tree until at least one node shows exactly this text, failing the test
     * after 15 000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun nodeDetailsStartTheNodeAndShowWhatItReports() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        AppMode.setHone(app, true)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // Several nodes can read "Devices", so the first match is taken as the tab.
            compose.onAllNodesWithText("Devices").onFirst().performClick()
            waitFor("Details")
            compose.onNodeWithText("Details").performScrollTo().performClick()
            waitFor("Stopped")
            compose.onNodeWithText("Start helper").performClick()
            waitFor("Running")
            // A node whose text is just the size of LiveChain.BOOTSTRAP must exist; with 3 entries
            // the test looks for "3".
            compose.onNodeWithText("${LiveChain.BOOTSTRAP.size}").assertExists()
            compose.onNodeWithText("node · Running").assertExists()
            compose.onNodeWithText("Stop helper").performClick()
            waitFor("Stopped")
        }
    }
}
