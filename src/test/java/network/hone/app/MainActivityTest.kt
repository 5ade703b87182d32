/*
 * Drives MainActivity under Robolectric through its Compose screens: the first-run gate, the move
 * into Hone mode and back, setting home from a simulated location, re-anchoring a paused device
 * history, and the navigation bar's icon colour. Each test opens the activity with
 * ActivityScenario and finds nodes by text, or by content description for the tab icons. Stored
 * state such as the first-run choice, the WorkManager queue, the theme and the locale lasts across
 * launches within one test, and the first test depends on that. The h3000dp qualifier makes the
 * test screen 3000dp tall.
 */
package network.hone.app

import androidx.core.view.WindowCompat
import android.Manifest
import android.app.LocaleManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.annotation.Config
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import network.hone.app.data.DeviceLog
import network.hone.app.data.DeviceSync
import network.hone.app.home.HomeState
import network.hone.app.ui.AppMode
import network.hone.app.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h3000dp")
class MainActivityTest {
    /**
     * The activity is started by ActivityScenario rather than by the rule, so an empty rule is
     * used and picks up whatever content the launched activity sets. StandardTestDispatcher is
     * passed as the rule's effect context.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use reads the application Robolectric holds for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits up to 15 s for at least one node with exactly this text, then scrolls to it and clicks
     * it. onNodeWithText fails when more than one node matches, so the text must be unique on
     * screen at the moment of the tap.
     */
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }
    /**
     * ActivityScenario is Closeable, so each use block closes the activity when the block ends.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))

    /**
     * The first launch shows the gate, and choosing guest leads to the four everyday tabs. A
     * second launch must skip the gate.
     */
    @Test fun firstRunGateLeadsToTheEverydayTabsAndIsShownOnce() {
        launch().use {
            compose.onNodeWithText("Sign up").assertExists()
            compose.onNodeWithText("Explore as a guest").performClick()
            // With useUnmergedTree, a content description is found on the child node that carries
            // it, even when that node's semantics are merged into a parent.
            listOf("Map", "Listen", "Birds", "Today").forEach { compose.onNode(hasContentDescription(it), useUnmergedTree = true).assertExists() }
            compose.onNodeWithText("Explore as a guest").assertDoesNotExist()
        }
        // The status round is scheduled at start, once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hone-status").get()
        // Because the work is unique by name, exactly one entry, in ENQUEUED state, is expected. A
        // duplicate entry or any other state fails the test.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        launch().use {
            compose.onNodeWithText("Explore as a guest").assertDoesNotExist()
            compose.onNode(hasContentDescription("Today"), useUnmergedTree = true).performClick()
            // waitUntil throws if the count has not reached exactly 2 within 15 s.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Today").fetchSemanticsNodes().size == 2 }  // the tab and the Today page's title
        }
    }

    /**
     * Goes from the Today tab's handoff into Hone mode, changes the theme and the locale in Hone
     * settings, and returns to everyday mode.
     */
    @Test fun honeModeIsReachedByTheHandoffAndLeftFromSettings() {
        launch().use {
            compose.onNodeWithText("Explore as a guest").performClick()
            compose.onNode(hasContentDescription("Today"), useUnmergedTree = true).performClick()
            tap("Get paid for listening →")
            tap("Switch to Hone")
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Wallet"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            listOf("Wallet", "Earnings", "Devices", "Settings").forEach { compose.onNode(hasContentDescription(it), useUnmergedTree = true).assertExists() }

            compose.onNode(hasContentDescription("Settings"), useUnmergedTree = true).performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Light theme").fetchSemanticsNodes().isNotEmpty() }
            // ThemeMode.light is global state, read directly rather than through the UI.
            assertTrue(ThemeMode.light)   // Hone mode starts light
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()   // after the digest's switch
            compose.waitForIdle()
            assertFalse(ThemeMode.light)
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performScrollTo().performClick()   // system, English, Español
            // applicationLocales comes from the platform LocaleManager. Choosing the third radio
            // button must leave exactly the tag "es".
            assertEquals("es", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
            tap("Back to everyday mode")
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Map"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * Setting home is refused while no location is known, and works after a GPS fix is simulated.
     */
    @Test fun everydaySettingsSetsTheHomeWhereThePhoneLastWas() {
        launch().use {
            compose.onNodeWithText("Explore as a guest").performClick()
            compose.onNode(hasContentDescription("Today"), useUnmergedTree = true).performClick()
            tap("⚙︎")
            // No position yet: nothing is set.
            tap("Set home here")
            // The refusal message is tapped only to wait until it appears, which proves it was
            // shown.
            tap("This phone's position isn't known yet, so the home stays as it is.")
            assertNull(HomeState.home(app))

            // The shadow LocationManager accepts the fix only with the GPS provider enabled. The
            // fix's time is set to now.
            val lm = shadowOf(app.getSystemService(LocationManager::class.java))
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5072; longitude = -0.1276; time = System.currentTimeMillis() })
            tap("Set home here")
            // A second step confirms the move before HomeState changes.
            tap("Move home here")
            // home returns a pair, first latitude then second longitude, each compared within
            // 1e-4.
            assertEquals(51.5072, HomeState.home(app)!!.first, 1e-4)
            assertEquals(-0.1276, HomeState.home(app)!!.second, 1e-4)
        }
    }

    /**
     * Hone mode is set before launch, so the activity opens straight on the Hone tabs without any
     * gate.
     */
    @Test fun honeSettingsReanchorsAPausedDeviceHistoryAndClearsItsNotice() {
        AppMode.setHone(app, true)
        // The notification permission is granted before notifyMismatch runs, so its notice can be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val key = "coverage-copied"
        DeviceSync.store(app).save(key, DeviceLog.State(paused = true, reason = "head 7 was never signed here"))
        DeviceSync.notifyMismatch(app, key)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly one notice must be posted for the one paused key.
        assertEquals(1, notices.allNotifications.size)
        launch().use {
            compose.onNode(hasContentDescription("Settings"), useUnmergedTree = true).performClick()
            // The paused row shows the key, a colon, then the stored reason.
            tap("$key: head 7 was never signed here")
            tap("Re-anchor")
            tap("$key re-anchored.")
            tap("Nothing is paused: every device's history matches the chain.")
        }
        // After re-anchoring, the key is gone from the paused map and its notice has been removed.
        assertEquals(emptyMap<String, String>(), DeviceSync.paused(app))
        assertEquals(0, notices.allNotifications.size)
    }

    @Test fun honesLightThemeDrawsDarkIconsOnItsLightNavigationBar() {
        AppMode.setHone(app, true)
        launch().use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Wallet"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(ThemeMode.light)
            // onActivity runs on the main thread. isAppearanceLightNavigationBars being true means
            // the bar draws dark icons, matching the light theme checked above.
            scenario.onActivity { assertTrue(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightNavigationBars) }
        }
    }
}
