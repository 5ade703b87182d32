/*
 * Drives MainActivity in Hone mode under Robolectric to follow a nearby Flipper end to end. Before
 * the activity starts, a FlipperStandIn announces itself over Bluetooth and is plugged in over
 * USB. The test then finds it on the Devices screen, opens it and starts a firmware install. The
 * install must stop at the release manifest's signature check, leave the device's SD card with no
 * files, and still let the setup guide open. Progress is awaited through on-screen text, so
 * changing any of these strings in the UI means changing them here too.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import network.hone.app.MainActivity
import network.hone.app.ui.AppMode
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FlipperStandIn

/**
 * Registers FlipperStandIn.Connection as the UsbDeviceConnection shadow, so the app's USB
 * transfers reach the plugged-in device's serial line; h3000dp gives a 3000dp-tall screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FlipperStandIn.Connection::class], qualifiers = "h3000dp")
@OptIn(ExperimentalTestApi::class)
class FlipperScreenTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Polls until some node carries exactly this text, and fails the test after 15 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aFlipperHeardNearbyIsListedAndItsFirmwareInstallStopsAtTheReleaseKey() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        AppMode.setHone(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // plugIn also records this device as the one whose line Connection opens, so it has to
        // happen before the app first talks to the USB device.
        val flipper = FlipperStandIn()
        flipper.announce(app)
        flipper.plugIn(app)
        // Matches the hardware name the device reports over RPC; for example, id a1b2c3d4e5f60718
        // gives "Flipper a1b2c3".
        val name = "Flipper ${flipper.id.take(6)}"
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            compose.onAllNodesWithText("Devices").onFirst().performClick()
            waitFor(name)
            compose.onNodeWithText(name).performScrollTo()
            compose.onNodeWithText("This phone is relaying it. Tap to see what it sees.").assertExists()
            compose.onNodeWithText(name).performClick()
            waitFor("Connected to this phone")
            compose.onNodeWithText("s ago · battery 76%", substring = true).assertExists()

            // The stand-in release server signs with its own key, not the app's pinned one: the
            // install stops at the first step and nothing reaches the Flipper.
            compose.onNodeWithText("Set up a Flipper").performClick()
            waitFor("Flipper found over USB")
            // The app-update banner above may offer an Install of its own; the screen's button comes last.
            compose.onAllNodesWithText("Install").onLast().performScrollTo().performClick()
            waitFor("Stopped: refused: manifest signature does not match the HONE release key")
            compose.onNodeWithText("Try again").assertIsNotEnabled()
            // No path exists on the SD card, so the refused install wrote nothing to it.
            assertEquals(emptySet<String>(), flipper.paths())

            compose.onNodeWithText("How to set up a Flipper").performScrollTo().performClick()
            waitFor("1. Put HONE's firmware on it")
        }
    }
}
