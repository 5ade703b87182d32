package network.hone.app

import android.app.LocaleManager
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import network.hone.app.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))

    @Test fun firstRunGateLeadsToTheEverydayTabsAndIsShownOnce() {
        launch().use {
            compose.onNodeWithText("Sign up").assertExists()
            compose.onNodeWithText("Explore as a guest").performClick()
            listOf("Map", "Listen", "Birds", "Today").forEach { compose.onNode(hasContentDescription(it), useUnmergedTree = true).assertExists() }
            compose.onNodeWithText("Explore as a guest").assertDoesNotExist()
        }
        // The status round is scheduled at start, once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hone-status").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        launch().use {
            compose.onNodeWithText("Explore as a guest").assertDoesNotExist()
            compose.onNode(hasContentDescription("Today"), useUnmergedTree = true).performClick()
            compose.onAllNodesWithText("Today").assertCountEquals(2)  // the tab and the Today page's title
        }
    }

    @Test fun honeModeIsReachedByTheHandoffAndLeftFromSettings() {
        launch().use {
            compose.onNodeWithText("Explore as a guest").performClick()
            compose.onNode(hasContentDescription("Today"), useUnmergedTree = true).performClick()
            compose.onNodeWithText("Get paid for listening →").performScrollTo().performClick()
            compose.onNodeWithText("Switch to Hone").performScrollTo().performClick()
            listOf("Wallet", "Earnings", "Devices", "Settings").forEach { compose.onNode(hasContentDescription(it), useUnmergedTree = true).assertExists() }

            compose.onNode(hasContentDescription("Settings"), useUnmergedTree = true).performClick()
            assertTrue(ThemeMode.light)   // Hone mode starts light
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()   // after the digest's switch
            compose.waitForIdle()
            assertFalse(ThemeMode.light)
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performScrollTo().performClick()   // system, English, Español
            assertEquals("es", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
            compose.onNodeWithText("Back to everyday mode").performScrollTo().performClick()
            compose.onNode(hasContentDescription("Map"), useUnmergedTree = true).assertExists()
        }
    }
}
