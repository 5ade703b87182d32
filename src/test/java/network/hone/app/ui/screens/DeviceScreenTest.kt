package network.hone.app.ui.screens

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import network.hone.app.MainActivity
import network.hone.app.data.NodeRepositories
import network.hone.app.ui.AppMode
import network.hone.standin.StandIns
import network.hone.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun nodeDetailsShowALinkedPhonesRunningNode() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        AppMode.setHone(app, true)
        File(app.filesDir, "hone-node").mkdirs()
        File(app.filesDir, "hone-node/witness_account").writeText("alice")
        runBlocking { NodeRepositories.get(app).start(isMiner = false, isClock = true) }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            compose.onAllNodesWithText("Devices").onFirst().performClick()
            waitFor("Details")
            compose.onNodeWithText("Details").performScrollTo().performClick()
            waitFor("This phone's helper")
            waitFor("Running")
            compose.onNodeWithText("Timekeeper").assertExists()
            compose.onNodeWithText("alice@", substring = true).assertExists()
            compose.onNodeWithText("Stop helper").performClick()
            waitFor("Stopped")
        }
    }
}
