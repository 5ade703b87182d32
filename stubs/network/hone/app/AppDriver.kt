// Stands in for the phone's host: the screen and the finger. Run by the README's start command,
// it starts the stand-ins, launches MainActivity under Robolectric and reads a script (-Ddrive=FILE)
// a step a line, printing what the screen shows after each:
//   tap TEXT | type LABEL TEXT | back | wait MS | screen | shot FILE.png | services | workers | location LAT LON
// LABEL may be quoted ("Email address"). Lines starting with # are skipped.
package network.hone.app

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import network.hone.standin.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDriver {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var scenario: ActivityScenario<Activity>

    @Test fun drive() {
        StandIns.start()
        // The LAN's IP camera; the phone is on a Wi-Fi network at loopback (where the add-camera
        // scan finds the camera) and on its charger (the station service listens only then).
        val camera = stubs.IpCamera().start()
        stubs.IpCamera.wifiOnLoopback(app)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC))
        println("camera at ${camera.host}, login ${camera.user} / ${camera.pass}")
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
            "tap" -> find(rest).onFirst().performClick()
            "type" -> rule.onAllNodes(hasSetTextAction() and (hasText(w[1], substring = true) or hasContentDescription(w[1])))
                .onFirst().performTextReplacement(w.drop(2).joinToString(" "))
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
            else -> return "unknown step: ${w.first()}"
        }
        return null
    }

    /** Exact text first, then a content description, then a part of a text. */
    private fun find(t: String): SemanticsNodeInteractionCollection = listOf(
        rule.onAllNodes(hasText(t)), rule.onAllNodes(hasContentDescription(t)), rule.onAllNodes(hasText(t, substring = true, ignoreCase = true)),
    ).firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: error("nothing shows \"$t\"")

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
        return out.filter { it.isNotBlank() }.joinToString(" | ", prefix = "screen: ")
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
