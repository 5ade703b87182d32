/*
 * Walks the add-camera flow from ListenScreen against a camera served on loopback. The steps are:
 * scan, pick the camera by its address, fail one login, succeed, turn on the toggle, start, and
 * finish. The test then checks that StationStore holds one station with the camera's details and
 * credentials, and that StationService was started.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import network.hone.app.R
import network.hone.app.station.StationService
import network.hone.app.station.StationStore
import network.hone.standin.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.IpCamera

/**
 * The Config qualifier gives a 3000 dp tall screen, and the test clicks nodes without scrolling to
 * them.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h3000dp")
class AddCameraFlowTest {
    /**
     * The empty rule finds content that is set on an activity the test builds itself.
     */
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cam = IpCamera().start()

    @Before fun phone() {
        StandIns.start()
        IpCamera.wifiOnLoopback(app)
        // Grants coarse location and notification permissions before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() = cam.close()

    private fun s(id: Int) = app.getString(id)
    /**
     * Waits up to 30 s by default for any node showing exactly t.
     */
    private fun waitText(t: String, ms: Long = 30_000) = rule.waitUntil(ms) { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }
    // The login's two fields, user then password.
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test fun addsTheLoopbackCameraAfterAWrongPassword() {
        // Builds and resumes a plain activity and sets ListenScreen as its content.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { ListenScreen() }
        rule.onNodeWithText(s(R.string.st_add)).performClick()
        // The scan sweeps the Wi-Fi's /24, loopback here, and finds the camera by its address.
        waitText(cam.host)
        rule.onNodeWithText(cam.host).performClick()
        // A stray space after the user name is not part of the login.
        field(0).performTextReplacement("${cam.user} ")
        field(1).performTextReplacement("not-it")
        rule.onNodeWithText(s(R.string.fr_connect)).performClick()
        waitText(s(R.string.fr_bad_login))
        field(1).performTextReplacement(cam.pass)
        rule.onNodeWithText(s(R.string.fr_connect)).performClick()
        waitText(s(R.string.fr_continue))
        // The tier shown matches the C tier that connecting reports for this camera.
        rule.onNodeWithText(s(R.string.fr_tier_c)).assertExists()
        rule.onNodeWithText(s(R.string.fr_continue)).performClick()
        // Turns on the screen's one toggleable node before Start is tapped.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText(s(R.string.fr_start)).performClick()
        waitText(s(R.string.fr_done))

        val st = StationStore.list(app).single()
        // The label is the camera's model name as reported while connecting.
        assertEquals(listOf(cam.host, cam.path, "Loopback Cam L1", cam.onvifUrl), listOf(st.host, st.path, st.label, st.onvif))
        // The user name was stored without the trailing space typed above.
        assertEquals(cam.user to cam.pass, StationStore.creds(app, st.id))
        // Finishing the flow started StationService.
        assertEquals(StationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}

