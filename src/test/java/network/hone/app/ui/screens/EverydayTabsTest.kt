/*
 * Exercises the Map, Spots, Today and home-notice screens on state the tests write directly:
 * detection and listening journals under hone-node/sound, a species list file per coarse cell, and
 * a location fix set by reflection on SightingsEngine. Other people's sightings go in as signed
 * HTTP posts to the birds service, so community cells and spots come from the same path the app
 * reads. Energy comes from listening seconds plus finished goals. The Spots and Today tests spend
 * it and check the balance through Energy and Spots. Home tests feed night samples to HomeState
 * and check what the notice's buttons keep or forget.
 */
package network.hone.app.ui.screens

import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import android.app.Application
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import network.hone.app.birds.BirdsSync
import network.hone.app.birds.Energy
import network.hone.app.birds.Spots
import network.hone.app.home.HomeModel
import network.hone.app.home.HomeState
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import network.hone.app.sound.SoundSensing
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The everyday tabs: Map, Spots, Today and the home notice. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class EverydayTabsTest {
    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Runs before the compose rule at order 1, so the ComponentActivity it launches is known
        // to the package manager.
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val sound get() = File(app.filesDir, "hone-node/sound").also { it.mkdirs() }
    /**
     * Today at 12:00 local time in epoch ms, computed when the test instance is created; journal
     * entries placed at noon count as today whatever the hour the test runs.
     */
    private val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * StandIns.start() runs before each test, ahead of the file and network setup the helpers do.
     */
    @Before fun standIn() { StandIns.start() }

    /**
     * Polls for up to 20 000 ms; with substring true, any node whose text contains the value
     * matches.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The phone is at ([lat], [lon]) and the local species list there holds [species]. */
    private fun placeAt(lat: Double, lon: Double, vararg species: String) {
        // The species list is keyed by the resolution-3 cell of the position, and its parent
        // directory is created first so writeText does not fail.
        File(app.filesDir, "birds/range2_${Cells.cell(lat, lon, 3)}.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("species", JSONArray(species.toList())).toString())
        // The fix the engine's location listener would keep.
        SightingsEngine::class.java.getDeclaredField("fix").apply { isAccessible = true }.set(SightingsEngine, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Reading it back through lastFix proves the reflective write reached the field the engine
        // serves.
        assertEquals(lat, SightingsEngine.lastFix()!!.latitude, 1e-9)
    }

    /**
     * Appends one detection at confidence 90.0; when a latitude is given, its longitude and a 10 m
     * accuracy are stored too, and without one the entry has no place.
     */
    private fun detection(t: Long, latin: String, lat: Double? = null, lon: Double? = null) =
        sound.resolve("detections.jsonl").appendText(JSONObject().put("t", t).put("name", latin).put("conf", 90.0)
            .apply { if (lat != null) put("lat", lat).put("lon", lon).put("acc", 10.0) }.toString() + "\n")

    /**
     * Listening time is filed per 15-minute window (t / 900 000 ms), with an empty species list.
     */
    private fun listened(t: Long, seconds: Int) = sound.resolve("reports.jsonl").appendText(
        JSONObject().put("window", t / 900_000).put("listen_seconds", seconds).put("species", JSONArray()).toString() + "\n")

    /** Another listener's signed sighting, posted to the birds service as the app posts its own. */
    private fun othersHeard(latin: String, lat: Double, lon: Double) {
        // Builds the sighting for the current 15-minute window at the resolution-9 cell, with a
        // random sid and one species at conf_q8 200.
        val payload = JSONObject().put("v", 1).put("sid", UUID.randomUUID().toString())
            .put("window", System.currentTimeMillis() / 900_000).put("cell", Cells.cell(lat, lon, 9))
            .put("account", "ana").put("show_name", true)
            .put("species", JSONArray().put(JSONObject().put("name", latin).put("conf_q8", 200))).toString()
        // The envelope is signed with a fresh random 32-byte seed, so each call signs as a new
        // key.
        val body = JSONObject(Canonical.envelope(payload, "seat", ByteArray(32).also { SecureRandom().nextBytes(it) }))
        val c = URL("${BirdsSync.BASE}/sightings").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // The post must be accepted with HTTP 200 before the screen under test loads.
        assertEquals(200, c.responseCode)
    }

    /**
     * Walks the view tree depth first from the window's decor view and returns the first MapView
     * found, or null.
     */
    private fun mapView(v: View = compose.activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /**
     * Blackbird twice (1 and 2 min ago) and robin 1 h ago fall within the last day; the great tit
     * 30 h ago does not, so 2 kinds and 2 pins in that order are expected, plus one community cell
     * from the post.
     */
    @Test fun mapShowsTheLastDaysPinsAndTheCommunityCells() {
        val (lat, lon) = 59.3293 to 18.0686
        placeAt(lat, lon, "Turdus merula", "Erithacus rubecula", "Parus major")
        val now = System.currentTimeMillis()
        detection(now - 60_000, "Turdus merula", lat, lon)
        detection(now - 120_000, "Turdus merula", lat, lon)
        detection(now - 3_600_000, "Erithacus rubecula", lat + 0.01, lon)
        detection(now - 30 * 3_600_000L, "Parus major", lat, lon + 0.01)   // older than a day
        othersHeard("Fringilla coelebs", lat + 0.02, lon + 0.02)

        compose.setContent { OrnigoMapScreen(onListen = {}) }
        waitFor("2 kinds of birds today")
        var map: MapLibreMap? = null
        // The map object is taken from getMapAsync on the UI thread; the next line expects the
        // callback to have delivered it with a loaded style.
        compose.runOnUiThread { mapView()!!.getMapAsync { map = it } }
        val style = map!!.style!!
        val pins = (style.getSource("birds") as GeoJsonSource).querySourceFeatures(null)
        assertEquals(listOf("Eurasian Blackbird", "European Robin"), pins.map { it.getStringProperty("name") })
        // The first boundary corner of the other listener's resolution-9 cell; first is latitude
        // and second is longitude.
        val corner = Cells.boundary(Cells.cell(lat + 0.02, lon + 0.02, 9)!!)!![0]
        val cells = (style.getSource("spots") as GeoJsonSource).querySourceFeatures(null)
            .map { (it.geometry() as Polygon).coordinates()[0][0] }
        // Some polygon in the "spots" source must start at that corner within 1e-9 degrees.
        assertTrue(cells.any { Math.abs(it.latitude() - corner.first) < 1e-9 && Math.abs(it.longitude() - corner.second) < 1e-9 })
        assertNotNull(style.getLayer("me-dot"))

        // A tap on a pin opens its card.
        val robin = pins[1].geometry() as Point
        // The robin pin's point is projected to screen pixels and a down and an up event are sent
        // at the same spot, which the map treats as a tap.
        compose.runOnUiThread {
            val at = map!!.projection.toScreenLocation(org.maplibre.android.geometry.LatLng(robin.latitude(), robin.longitude()))
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                mapView()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at.x, at.y, 0))
            }
        }
        waitFor("European Robin")
        // The opened card must name the robin and carry a "Heard" line.
        waitFor("Heard", substring = true)
    }

    @Test fun aSpotsChallengeSpendsEnergyAndIsRefusedWithoutEnough() {
        val (lat, lon) = 59.9139 to 10.7522
        othersHeard("Parus major", lat, lon)
        placeAt(lat, lon, "Parus major")
        // 7500 s at 300 s per point gives 25, dated three days before noon so that no today goal
        // adds to it.
        listened(noon - 3 * 86_400_000L, 7_500)   // 7500 s listened: 25 energy

        compose.setContent { SpotsScreen(onBack = {}) }
        // The balance is shown as "⚡ 25" before anything is spent.
        waitFor("⚡ 25")
        compose.onNodeWithText("Near", substring = true).performClick()
        waitFor("Challenge for 7 days")
        compose.onNodeWithText("Challenge for 7 days").performClick()
        waitFor("Challenging: 7 days left")
        // The 7-day challenge took 20 of the 25, leaving 5.
        assertEquals(5, Energy.available(app))

        val spot = Cells.cell(lat, lon, 9)!!
        // Challenging a running spot again reports true and spends nothing.
        assertTrue(Spots.challenge(app, spot))   // already running: nothing spent again
        assertEquals(5, Energy.available(app))
        // A cell 0.05° further north costs more than the 5 left, so it is refused, nothing is
        // spent and no end time is stored (0).
        assertFalse(Spots.challenge(app, Cells.cell(lat + 0.05, lon, 9)!!))
        assertEquals(5, Energy.available(app))
        assertEquals(0L, Spots.challengeEnds(app, Cells.cell(lat + 0.05, lon, 9)!!))
    }

    @Test fun todayShowsStreakGoalsAndEnergyFromTheJournals() {
        placeAt(48.8566, 2.3522, "Turdus merula", "Erithacus rubecula", "Parus major")
        // Listening today and yesterday at noon gives a 2-day streak, and today's 600 s adds to
        // the 600 s listened in total.
        listened(noon, 600)
        listened(noon - 86_400_000L, 600)
        // Three kinds heard today meet the hearing goal.
        listOf("Turdus merula", "Erithacus rubecula", "Parus major").forEach { detection(noon, it) }

        compose.setContent { TodayScreen(onSettings = {}) }
        waitFor("day streak")
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("✓ Hear 3 kinds of birds").assertExists()
        compose.onNodeWithText("✓ Listen for 10 minutes").assertExists()
        // Without a check mark, the label goal is still open.
        compose.onNodeWithText("Answer a label").assertExists()
        // 1200 s listened gives 4, the two finished goals 10 each.
        compose.onNodeWithText("24").assertExists()
    }

    /** A tall screen keeps the spend buttons in view (a scroll under this class's test dispatcher can spin). */
    @Config(qualifiers = "h2000dp")
    @Test fun todaysEnergyBuysFocusModeAndTheBirdsAround() {
        val (lat, lon) = 45.4642 to 9.19
        placeAt(lat, lon, "Parus major")
        othersHeard("Parus major", lat, lon)
        // 1500 s gives 5, and passing 10 minutes finishes the listening goal for another 10, so
        // the balance is 15.
        listened(noon, 1_500)   // 1500 s listened: 5, and the listening goal 10

        compose.setContent { TodayScreen(onSettings = {}) }
        waitFor("15")
        // The button marked 10 buys focus mode, and the focus end time it stores must match the
        // one sound sensing will use.
        compose.onNodeWithText("10").performClick()
        waitFor("Focus on:", substring = true)
        assertEquals(Energy.focusUntil(app), SoundSensing.paidFocusUntilMs)
        waitFor("5")   // the balance left
        // With 5 left, the clickable 5 buys the birds around; the great tit from the posted
        // sighting then shows, and the balance drops to 0.
        compose.onNode(hasText("5") and hasClickAction()).performClick()
        waitFor("• Great Tit", substring = true)
        assertEquals(0, Energy.available(app))
    }

    /** Three nights at one place make it the suggested home, with its notice pending. */
    private fun homeFound(): Pair<Double, Double> {
        val (lat, lon) = 52.37 to 4.89
        // One sample at 23:30 on each of the three previous days, all at the same spot with 20 m
        // accuracy and no Wi-Fi.
        val days = (1..3).map { LocalDate.now().minusDays(it.toLong()).atTime(23, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        HomeState.update(app, days.map { HomeModel.Sample(t = it, night = HomeModel.nightKey(it), lat = lat, lon = lon, acc = 20f, wifi = emptySet()) })
        assertTrue(HomeState.noticePending(app))
        return lat to lon
    }

    @Test fun homeNoticeTweakOpensSettingsAndKeepsHome() {
        homeFound()
        var changed = false
        compose.setContent { HomeNotice(onChange = { changed = true }) }
        // The notice counts the nights found, here 3.
        waitFor("3 nights here.", substring = true)
        compose.onNodeWithText("Tweak it").performClick()
        compose.waitForIdle()
        assertTrue(changed)
        // Tweaking clears the pending notice but keeps the home, and the notice's heading
        // disappears.
        assertFalse(HomeState.noticePending(app))
        assertTrue(HomeState.homeSet(app))
        compose.onNodeWithText("Your home area").assertDoesNotExist()
    }

    @Test fun homeNoticeDeclineForgetsHomeForGood() {
        val (lat, lon) = homeFound()
        compose.setContent { HomeNotice(onChange = {}) }
        waitFor("That's not my home")
        compose.onNodeWithText("That's not my home").performClick()
        compose.waitForIdle()
        // Declining clears both the flag and the stored home.
        assertFalse(HomeState.homeSet(app))
        assertNull(HomeState.home(app))
        // The same nights no longer bring it back.
        val t = LocalDate.now().minusDays(1).atTime(23, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Replays the nights of the last three days at the same spot; the home must stay unset, so
        // declining is remembered.
        HomeState.update(app, (0..2).map { HomeModel.Sample(t - it * 86_400_000L, HomeModel.nightKey(t - it * 86_400_000L), lat, lon, 20f, emptySet()) })
        assertFalse(HomeState.homeSet(app))
    }

    @Test fun leavingTheMapDestroysItsMapView() {
        // Compose state, so setting shown to false removes the map screen from the composition.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) OrnigoMapScreen(onListen = {}) }
        compose.waitUntil(20_000) { mapView() != null }
        val view = mapView()!!
        shown = false
        // The removal counts as done once "Your area" text is gone; then the captured MapView must
        // report the "destroy" state.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Your area").fetchSemanticsNodes().isEmpty() }
        assertEquals("destroy", view.state)
    }
}
