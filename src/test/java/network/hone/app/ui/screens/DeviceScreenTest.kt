package network.hone.app.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import network.hone.app.data.LiveChain
import network.hone.standin.StandIns
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Before fun standIn() { StandIns.start() }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startAndStopFromNodeDetails() {
        compose.setContent { DeviceScreen() }
        waitFor("Start helper")
        compose.onNodeWithText("Start helper").performClick()
        waitFor("Stop helper")
        compose.onNodeWithText("Running").assertExists()
        compose.onNodeWithText("${LiveChain.BOOTSTRAP.size}").assertExists()
        compose.onNodeWithText("Stop helper").performClick()
        waitFor("Start helper")
        compose.onNodeWithText("Stopped").assertExists()
    }
}
