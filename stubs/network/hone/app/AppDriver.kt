// Stands in for the phone's host: the screen and the finger. Run by the README's start command,
// it starts the stand-ins, launches MainActivity under Robolectric and reads a script (-Ddrive=FILE)
// a step a line, printing what the screen shows after each:
//   tap TEXT [#N] | tick TEXT | type LABEL TEXT | code LABEL EMAIL | back | wait MS | screen | shot FILE.png
//   | services | workers | location LAT LON | grant PERMISSION... | mic HZ|LO-HI | pick FILE
//   | flipper [mismatch] | flipper commit GROUP COUNT
//   | chain NAME SEED [HUNITS] | nearby HIDE DEVICE [RSSI]
// LABEL may be quoted ("Email address"). Lines starting with # are skipped. The screen is a common
// phone's (411 x 891 dp). A map on screen is printed too, and `tap` reaches its labelled points.
package network.hone.app

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import network.hone.app.data.VaultCrypto
import network.hone.app.sightings.IdAdvertiser
import network.hone.app.sightings.IdKeys
import network.hone.app.sightings.unhex
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.Telemetry
import network.hone.standin.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import stubs.FlipperStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FlipperStandIn.Connection::class], qualifiers = "w411dp-h891dp")
class AppDriver {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var scenario: ActivityScenario<Activity>
    private var flipper: FlipperStandIn? = null
    private var answered: Any? = null

    @Test fun drive() {
        StandIns.start()
        // The LAN's IP camera; the phone is on a Wi-Fi network at loopback (where the add-camera
        // scan finds the camera) and on its charger (the station service listens only then).
        val camera = stubs.IpCamera().start()
        stubs.IpCamera.wifiOnLoopback(app)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC))
        println("camera at ${camera.host}, login ${camera.user} / ${camera.pass}")
        // The display: Robolectric's windows have no surface and are never drawn, so each window
        // whose Compose content waits on its next frame is drawn here, as a screen would.
        IdlingRegistry.getInstance().register(object : IdlingResource {
            override fun getName() = "display"
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
            override fun isIdleNow(): Boolean { drawWaitingWindows(); return true }
        })
        scenario = ActivityScenario.launch(Intent(app, Class.forName("network.hone.app.MainActivity")))
        val script = System.getProperty("drive")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }
            ?: error("give the script as -Ddrive=FILE")
        rule.waitForIdle()
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val out = runCatching { step(words(line)) }.getOrElse { "failed: $it" }
            rule.waitForIdle()
            println(out ?: screen())
        }
    }

    /** Runs one step; a non-null result is printed instead of the screen. */
    private fun step(w: List<String>): String? {
        val rest = w.drop(1).joinToString(" ")
        when (w.first()) {
            "tap" -> {
                // "#N" at the end picks the Nth of the nodes that show the text.
                val nth = Regex("#(\\d+)").matchEntire(w.last())?.groupValues?.get(1)?.toInt()
                val text = if (nth == null) rest else w.drop(1).dropLast(1).joinToString(" ")
                // When no node shows the text, the map point labelled with it is tapped.
                val nodes = runCatching { find(text) }.getOrElse { if (tapMap(text)) return null else throw it }
                nodes[(nth ?: 1) - 1].apply { runCatching { performScrollTo() } }.performClick()
            }
            "tick" -> { find(rest); rowControl(rest).performClick() }
            "type" -> type(w[1], w.drop(2).joinToString(" "))
            "code" -> type(w[1], Regex("\\d{6}$").find(StandIns.mail(w[2]) ?: error("no mail to ${w[2]}"))!!.value)
            "back" -> scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> { val ms = w[1].toLong(); Thread.sleep(ms); rule.mainClock.advanceTimeBy(ms) }
            "screen" -> {}
            "shot" -> { shot(File(w[1])); return "saved ${w[1]}" }
            "services" -> return startServices()
            "workers" -> return "ran " + HostWork.runEnqueued(app).ifEmpty { listOf("nothing") }.joinToString()
            "location" -> {
                val fix = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = w[1].toDouble(); longitude = w[2].toDouble(); accuracy = 10f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                }
                val lm = shadowOf(app.getSystemService(LocationManager::class.java))
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER).forEach {
                    lm.setProviderEnabled(it, true); lm.simulateLocation(Location(fix).apply { provider = it })
                }
            }
            "grant" -> {
                val perms = w.drop(1).map { if ('.' in it) it else "android.permission.$it" }
                shadowOf(app).grantPermissions(*perms.toTypedArray())
                // Installing unknown apps is allowed in Android's settings, not by a prompt.
                if (Manifest.permission.REQUEST_INSTALL_PACKAGES in perms) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                // The app's prompt for them, if one shows, is answered "Allow".
                scenario.onActivity { a ->
                    val asked = shadowOf(a).lastRequestedPermission?.takeIf { it !== answered && perms.containsAll(it.requestedPermissions.toList()) }
                    val prompt = shadowOf(a).peekNextStartedActivityForResult()?.intent
                        ?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
                    if (asked != null && prompt != null) {
                        answered = asked
                        // Answered as Android's prompt answers, through the activity's result, so
                        // the activity takes the next prompt too.
                        shadowOf(a).nextStartedActivityForResult
                        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size)))
                    }
                }
            }
            "mic" -> {
                // HZ is a steady tone; LO-HI a live bird, its pitch moving within the band from one
                // read to the next (by the golden ratio, so no two reads are close).
                val (lo, hi) = w[1].split('-').map { it.toDouble() }.let { it.first() to it.last() }
                var phase = 0.0; var reads = 0
                ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
                        val hz = lo + (hi - lo) * (reads++ * 0.618034 % 1)
                        for (i in 0 until n) { phase += 2 * PI * hz / 32_000; a[off + i] = 0.3f * sin(phase).toFloat() }
                        return n
                    }
                })
            }
            "pick" -> scenario.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult ?: error("nothing asks for a pick")
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(w[1]).absoluteFile)))
            }
            "chain" -> {
                // An account someone already holds on the chain: SEED's key is its active, posting and memo key.
                val pub = Canonical.hex(Canonical.pubOf(VaultCrypto.parseSeedHex(w[2])))
                StandIns.account(w[1], w.getOrNull(3)?.toLong() ?: 0, pub, pub, pub)
            }
            "nearby" -> {
                // Another HONE device of the account in Bluetooth range: its ID seed comes from the
                // account's hide key and its device key, and it advertises this window's ID key in
                // one extended frame; the phone's next scan hears it.
                val seed = IdKeys.deviceSeed(w[1].unhex(), w[2].unhex())
                val frame = IdAdvertiser.frames(IdKeys.windowKeyFromSeed(seed, IdKeys.window()), true).single()
                val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
                val mac = w[2].take(12).chunked(2).joinToString(":").uppercase()
                val record = byteArrayOf((frame.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + frame
                shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(mac),
                    ScanRecord.parseFromBytes(record), w.getOrNull(3)?.toInt() ?: -60, SystemClock.elapsedRealtimeNanos()))
            }
            "flipper" -> {
                val f = flipper ?: FlipperStandIn(owner = Telemetry.account(app).orEmpty()).also {
                    // Paired to this account: its sub-GHz sensor is enrolled on the chain.
                    StandIns.sensor("flipper-${it.id}-subghz", it.owner, Canonical.hex(it.pubkey))
                    it.plugIn(app)
                    flipper = it
                }
                // A batch it sends as it would every few minutes: a signed commit, with sync on.
                if (w.getOrNull(1) == "commit") return "sent ${w[3]} ${w[2]} reading(s), seq ${f.commit(app, w[2], w[3].toInt(), syncOn = true)}"
                f.announce(app, syncOn = true, historyMismatch = "mismatch" in w)
            }
            else -> return "unknown step: ${w.first()}"
        }
        return null
    }

    /** The checkbox, switch or radio in the row that shows [text]: the one level with it, nearest;
     *  rows that show exactly [text] first. */
    private fun rowControl(text: String): SemanticsNodeInteraction {
        fun node(id: Int) = rule.onNode(SemanticsMatcher("node $id") { it.id == id }, useUnmergedTree = true)
        fun rootOf(n: SemanticsNode) = generateSequence(n) { it.parent }.last().id
        val labels = rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true).fetchSemanticsNodes()
        for (shown in labels.sortedBy { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } != true }) {
            val label = node(shown.id).apply { runCatching { performScrollTo() } }.fetchSemanticsNode()
            val row = label.boundsInRoot
            val control = rule.onAllNodes(isToggleable() or isSelectable(), useUnmergedTree = true).fetchSemanticsNodes()
                .filter { rootOf(it) == rootOf(label) && it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
                .minByOrNull { abs(it.boundsInRoot.center.y - row.center.y) } ?: continue
            return node(control.id)
        }
        error("no checkbox, switch or radio beside \"$text\"")
    }

    /** Draws each window whose Compose content has a measure or layout waiting on a frame. */
    private fun drawWaitingWindows() {
        val wm = WindowManagerGlobal.getInstance()
        for (root in wm.viewRootNames.map { wm.getRootView(it) }) {
            fun waits(v: View): Boolean = (v is ViewRootForTest && v.hasPendingMeasureOrLayout && !v.isLayoutRequested) ||
                (v is ViewGroup && (0 until v.childCount).any { waits(v.getChildAt(it)) })
            if (root.width > 0 && root.height > 0 && waits(root))
                root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        }
    }

    private fun type(label: String, text: String) =
        rule.onAllNodes(hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label)))
            .onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text)

    /** Exact text first, then a content description, then a part of a text; a list scrolled to it
     *  when nothing shows one yet. */
    private fun find(t: String): SemanticsNodeInteractionCollection {
        val ways = listOf(hasText(t), hasContentDescription(t), hasText(t, substring = true, ignoreCase = true))
        fun shown() = ways.map { rule.onAllNodes(it) }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }
        return shown() ?: run {
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            val any = ways.last() or ways[1]
            for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(any) }.isSuccess) break
            shown()
        } ?: error("nothing shows \"$t\"")
    }

    /** Starts each service the app asked Android to start. */
    private fun startServices(): String {
        val started = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1)
            started += cls.simpleName
        }
        return "started " + started.ifEmpty { listOf("nothing") }.joinToString()
    }

    /** The texts on screen, top to bottom as the semantics tree holds them; icons as [description]. */
    private fun screen(): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            if (n.config.getOrNull(SemanticsProperties.Text) == null)
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            n.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out.filter { it.isNotBlank() }.joinToString(" | ", prefix = "screen: ") +
            maps().map { shown(it.second) }.filter { it.isNotEmpty() }.joinToString("") { "\nmap: " + it.joinToString(" · ") { (source, fs, key) ->
                if (key != null && fs.isNotEmpty()) "$source: ${fs.joinToString { f -> f.getStringProperty(key) }}" else "$source: ${fs.size} feature(s)" } }
    }

    /** The maps on screen, with their views. */
    private fun maps(): List<Pair<MapView, MapLibreMap>> {
        val out = mutableListOf<Pair<MapView, MapLibreMap>>()
        fun walk(v: View) {
            if (v is MapView) v.getMapAsync { out += v to it }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        scenario.onActivity { walk(it.window.decorView) }
        return out
    }

    /** Each source of a map's layers: its features, and the property a layer labels them by, if one does. */
    private fun shown(m: MapLibreMap): List<Triple<String, List<Feature>, String?>> {
        val st = m.style ?: return emptyList()
        return st.getLayers().map { it.sourceId }.distinct().map { id ->
            val key = st.getLayers().firstNotNullOfOrNull { l ->
                (l.properties["text-field"] as? Expression)?.takeIf { l.sourceId == id && it.operator == "get" }?.arguments?.first() as? String
            }
            Triple(id, (st.getSource(id) as? GeoJsonSource)?.querySourceFeatures(null).orEmpty(), key)
        }
    }

    /** Taps a map where its point labelled [name] lies in the view; false when none shows it. */
    private fun tapMap(name: String): Boolean {
        for ((view, m) in maps()) for ((_, fs, key) in shown(m)) {
            val p = fs.firstOrNull { key != null && it.getStringProperty(key) == name }?.geometry() as? Point ?: continue
            val at = m.projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
            if (at.x !in 0f..view.width.toFloat() || at.y !in 0f..view.height.toFloat()) continue
            scenario.onActivity {
                val t = SystemClock.uptimeMillis()
                listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { a -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, a, at.x, at.y, 0)) }
            }
            return true
        }
        return false
    }

    private fun shot(file: File) {
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Splits a line on spaces, keeping "quoted words" together. */
    private fun words(line: String): List<String> =
        Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
}
