package network.hone.app.sightings

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertisingSetCallback
import android.content.ComponentName
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.GZIPInputStream
import network.hone.app.raw.RawRecorder
import network.hone.app.service.NodeService
import network.hone.app.ui.screens.SensorsScreen
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowScanResult

@RunWith(RobolectricTestRunner::class)
class SightingsEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<NodeService>? = null
    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Before fun setUp() {
        StandIns.start()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    }

    @After fun tearDown() { service?.destroy() }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A BLE advert carrying manufacturer data under the test company id 0xFFFF. */
    private fun advert(mac: String, rssi: Int, data: ByteArray? = null): ScanResult {
        val ad = if (data == null) byteArrayOf(2, 0x01, 0x06)
        else byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + data
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(mac)
        return ScanResult(device, ScanRecord.parseFromBytes(ad), rssi, SystemClock.elapsedRealtimeNanos())
    }

    @Test fun nodeServiceScansIntoAClosedWindowWithItsSummaryAndLiveFigures() {
        val wm = app.getSystemService(WifiManager::class.java)!!
        shadowOf(wm).setIs5GHzBandSupported(true)
        shadowOf(wm).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "a4:2b:b0:11:22:33", "", -52, 2437),
            ShadowScanResult.newInstance("Cafe", "a4:2b:b0:44:55:66", "", -71, 5180),
            // A locally administered address: a phone's hotspot.
            ShadowScanResult.newInstance("Pixel", "da:a1:19:00:00:01", "", -60, 2462),
        ))
        // Adverts around: a phone's, and a Flipper's signed commit frame (8-byte id, group, count,
        // hash, signature); the shadow hands them to each scan as it starts.
        val scanner = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        shadowOf(scanner).addScanResult(advert("5C:11:22:33:44:55", -67))
        val devId = "0102030405060708"
        val commit = byteArrayOf('H'.code.toByte(), 'C'.code.toByte(), 7, 0x01) +
            ByteArray(8) { (it + 1).toByte() } + byteArrayOf(0, 10, 0) + ByteArray(32 + 64)
        shadowOf(scanner).addScanResult(advert("C0:FF:EE:00:00:01", -58, commit))
        // Another HONE phone advertising this window's key in one extended frame.
        val other = IdKeys.windowKeyFromSeed(ByteArray(32) { 7 }, IdKeys.window())
        shadowOf(scanner).addScanResult(advert("4A:00:00:00:00:02", -63, IdAdvertiser.frames(other, true).single()))
        val w = IdKeys.window()
        service = Robolectric.buildService(NodeService::class.java).create().startCommand(0, 1)
        // The first pass asks for a Wi-Fi scan; its results arrive by broadcast.
        until("the Wi-Fi scan") { SightingsEngine.live.value.apCount == 3 }

        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.3702; longitude = 4.8952; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(52.3702, SightingsEngine.lastFix()!!.latitude, 1e-9)


        val live = SightingsEngine.live.value
        assertTrue(live.running)
        assertEquals(mapOf("2g" to 2, "5g" to 1), live.apByBand)
        assertEquals(-52, live.apStrongest)
        assertEquals(1, live.mobileAps)
        assertEquals(3, live.bleCrowd)
        assertEquals(2, live.honeDevices)
        assertEquals(8f, live.locAccM)
        // The Sensors screen shows the same figures.
        compose.setContent { SensorsScreen() }
        compose.onNodeWithText("Wi-Fi APs 3 (2.4 GHz 2 · 5 GHz 1 · 6 GHz n/a)").assertExists()
        compose.onNodeWithText("BLE crowd 3 · HONE devices 2 · mobile APs 1").assertExists()
        assertTrue(SightingsEngine.uiVisible)

        // Router check: the label shown goes into the router's network name; the next scan that
        // sees it registers that router as this account's own.
        compose.onNodeWithText("Test my router").performClick()
        val label = SightingsEngine.live.value.routerPending!!
        compose.onNodeWithText("Router check: put \"$label\"", substring = true).assertExists()
        shadowOf(wm).setScanResults(listOf(ShadowScanResult.newInstance("Home $label", "a4:2b:b0:11:22:33", "", -52, 2437)))
        @Suppress("DEPRECATION") wm.startScan()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, SightingsEngine.storeOrNull()!!.ownRouterTags().size)
        assertEquals(null, SightingsEngine.live.value.routerPending)

        // The window closes once a pass runs past its end.
        SightingsEngine.tick(app, IdKeys.windowStartMs(w + 1) + 1_000)

        val gz = RawRecorder.qdir(app).listFiles()!!.single { it.name.startsWith("$w-") && it.name.endsWith(".gz") }
        val records = GZIPInputStream(gz.inputStream()).bufferedReader().readLines().map { JSONObject(it) }
        assertEquals("hone.raw.hdr@1", records.first().getString("s"))
        assertEquals(w, records.first().getLong("win"))
        val keys = records.map { it.optString("k") }
        assertEquals(3, keys.count { it.startsWith("wifi:") && it != "wifi:*" })
        assertTrue("flipper:$devId" in keys)
        // The phone has no barometer: its whole-window gap is a pressure gap of the baro capability.
        val baro = records.single { it.optString("k") == "env.pressure_pa:*" }
        assertEquals("sensor_absent", baro.getString("reason"))
        assertEquals("pressure" to "baro", baro.getString("obs_type") to baro.getString("cap"))
        assertEquals(RawRecorder.shaFor(app, w), JSONObject(File(RawRecorder.qdir(app), gz.name.replace(".gz", ".json")).readText()).getString("sha256"))

        val store = SightingsEngine.storeOrNull()!!
        // The other phone's sighting is sealed to its key: only that key opens it.
        val sealed = store.encSightings(listOf(other.lid.hex())).first { it.window == w }
        val seen = JSONObject(String(IdKeys.open(other.sk, other.pk, "hone-sighting-v1", sealed.blob, other.lid)!!))
        assertEquals(w to -63, seen.getLong("w") to seen.getInt("r"))
        assertEquals(1 to 1, store.summaryCounts())
        val (cell, window, json) = store.queuedSummaries(10).single()
        assertEquals(w, window)
        // Located at 8 m: the public res-9 cell, when the H3 library is loaded.
        assertEquals(if (Cells.available()) Cells.cell(52.3702, 4.8952, 9) else "unlocated", cell)
        val s = JSONObject(json)
        assertEquals(3, s.getJSONObject("wifi").getInt("ap_count"))
        assertEquals(-52, s.getJSONObject("wifi").getInt("rssi_max"))
        assertEquals(1, s.getInt("mobile_ap"))
        assertEquals(3, s.getJSONObject("ble").getInt("crowd"))

        val after = SightingsEngine.live.value
        assertEquals(w + 1, after.window)
        assertEquals(1, after.summariesStored)
        // The window's Wi-Fi signals are kept as the fingerprint of its fine cell.
        assertEquals(if (Cells.available()) 1 else 0, after.fingerprintCells)
        assertEquals(0, after.apCount)
        compose.onNodeWithText("summaries 1 (1 queued)", substring = true).assertExists()
    }

    @Test fun aLegacyHalfThatFailsToStartIsStartedAgainWithTheOther() {
        // A phone without extended advertising sends the key as two legacy frames, one set each.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setIsLeExtendedAdvertisingSupported(false)
        val key = IdKeys.windowKeyFromSeed(ByteArray(32) { 7 }, IdKeys.window())
        IdAdvertiser.stop(app)
        IdAdvertiser.ensure(app, key)
        assertEquals("legacy x2", IdAdvertiser.mode)
        @Suppress("UNCHECKED_CAST")
        val sets = IdAdvertiser::class.java.getDeclaredField("sets").apply { isAccessible = true }
            .get(IdAdvertiser) as List<AdvertisingSetCallback>
        val (first, second) = sets.toList()
        // The stack starts the first half and refuses the second.
        first.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_SUCCESS)
        second.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
        // The next pass in the same window starts both halves again.
        IdAdvertiser.ensure(app, key)
        assertEquals(2, sets.size)
        assertFalse(first in sets || second in sets)
        IdAdvertiser.stop(app)
    }
}
