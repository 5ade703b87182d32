/*
 * Checks Engagement's notifications, its daily digest and the heard content provider against
 * detections written to hone-node/sound/detections.jsonl, one JSON object per line. A rule ordered
 * before the Compose rule starts StandIns, grants notification permission and registers
 * ComponentActivity, which createComposeRule launches. The Compose rule runs on a
 * StandardTestDispatcher. Notifications are read by id from the NotificationManager shadow: 2001
 * for a first bird, 2002 for a milestone and 2100 for the digest.
 */
package network.hone.app.engage

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import network.hone.app.HostWork
import network.hone.app.MainActivity
import network.hone.app.ui.screens.SettingsScreen
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EngagementTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)

    /**
     * Order 0 runs this setup before the Compose rule at order 1 launches its activity.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            StandIns.start()
            shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule(StandardTestDispatcher())

    private fun heard(vararg names: String) {
        val f = File(ctx.filesDir, "hone-node/sound/detections.jsonl").apply { parentFile!!.mkdirs() }
        val now = System.currentTimeMillis()
        // Entry i is stamped i minutes before now, so with two names the second is 60 s old. The
        // since query below, 30 s back, then keeps only the first.
        f.writeText(names.mapIndexed { i, n -> JSONObject().put("t", now - i * 60_000L).put("name", n).put("conf", 90).put("lat", 51.5).put("lon", -0.12).toString() }
            .joinToString("\n", postfix = "\n"))
    }

    @Test fun firstBirdAndMilestonesOpenTheApp() {
        Engagement.onDetection(ctx, "Turdus merula", System.currentTimeMillis(), 0.9f)
        val first = nm.getNotification(2001)
        assertTrue(first.extras.getString("android.text")!!.startsWith("Your first bird: "))
        assertEquals(MainActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
        // A quiet call or a repeat isn't a new life bird; the fifth kind is a milestone.
        Engagement.onDetection(ctx, "Erithacus rubecula", 1L, 0.5f)
        Engagement.onDetection(ctx, "Turdus merula", 2L, 0.9f)
        assertEquals(1, Engagement.lifeList(ctx).size)
        listOf("Erithacus rubecula", "Parus major", "Cyanistes caeruleus", "Troglodytes troglodytes").forEach {
            Engagement.onDetection(ctx, it, 3L, 0.9f)
        }
        assertTrue(nm.getNotification(2002).extras.getString("android.text")!!.contains("5"))
    }

    @Test fun digestSwitchTurnsTheDailyDigestOff() {
        heard("Turdus merula", "Parus major")
        Engagement.scheduleDigest(ctx)
        HostWork.run(ctx, DigestWorker::class.java)
        assertTrue(nm.getNotification(2100).extras.getString("android.text")!!.startsWith("Today: 2 kinds"))

        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        rule.setContent { SettingsScreen(simpleMode = true, onNavigate = {}, onSignOut = {}) }
        // onNode needs exactly one toggleable node in simple-mode settings, the digest switch;
        // clicking it turns the digest off.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(Engagement.digestEnabled(ctx))
        HostWork.run(ctx, DigestWorker::class.java)
        // cancelAll cleared the earlier digest, so any notification here would come from this run.
        assertEquals(0, nm.allNotifications.size)
    }

    @Test fun morningDigestCountsYesterdaysDaytimeListening() {
        // A detection at noon yesterday still counts, and the digest reports 1 kind and 1 call.
        val noon = java.util.Calendar.getInstance().apply {
            add(java.util.Calendar.DAY_OF_YEAR, -1); set(java.util.Calendar.HOUR_OF_DAY, 12); set(java.util.Calendar.MINUTE, 0)
        }.timeInMillis
        File(ctx.filesDir, "hone-node/sound/detections.jsonl").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("t", noon).put("name", "Turdus merula").put("conf", 90).toString() + "\n")
        HostWork.run(ctx, DigestWorker::class.java)
        assertTrue(nm.getNotification(2100).extras.getString("android.text")!!.startsWith("Today: 1 kinds, 1 calls"))
    }

    @Test fun heardProviderListsDetectionsSinceATime() {
        heard("Turdus merula", "Parus major")
        val uri = Uri.parse("content://network.hone.app.heard/heard")
        ctx.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertEquals(2, c.count)
            c.moveToFirst()
            assertEquals("Turdus merula", c.getString(c.getColumnIndexOrThrow("name")))
            // Each line written by heard carries lat and lon, and the provider's cell column comes
            // back non-empty.
            assertTrue(c.getString(c.getColumnIndexOrThrow("cell"))!!.isNotEmpty())
        }
        val since = System.currentTimeMillis() - 30_000L
        ctx.contentResolver.query(uri.buildUpon().appendQueryParameter("since", "$since").build(), null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
    }
}
