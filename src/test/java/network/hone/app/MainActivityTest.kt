package network.hone.app

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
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
}
