/*
 * Builds the sensors page, which gives way to the Find My screen while its flag is set. Otherwise
 * it collects live coverage from SightingsEngine and the channel list from a remembered
 * SensorCapture, which starts when the screen enters composition. It then lays out the title, the
 * coverage card, the Bluetooth grant row while the grant is missing, the keep-reading switch and
 * one row per channel. SensorCard renders a single channel as unavailable, waiting or showing its
 * latest value.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import network.hone.app.data.HoneAnnounceScanner
import network.hone.app.data.SensorCapture
import network.hone.app.data.SensorChannel
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextFaint

/**
 * Sensors: the live coverage card of the current window, the Bluetooth grant when it is
 * missing, and the phone's own sensor channels read live while the screen shows.
 */
@Composable
fun SensorsScreen() {
    val ctx = LocalContext.current
    val showFindMy = remember { mutableStateOf(false) }
    // Returning here skips everything below, so the DisposableEffect leaves composition and is
    // disposed while Find My shows; going back clears the flag and runs it again.
    if (showFindMy.value) { FindMyScreen(onBack = { showFindMy.value = false }); return }

    val coverage = SightingsEngine.live.collectAsStateWithLifecycle()
    // The capture gets the application context, so it holds no reference to the screen's activity.
    val capture = remember { SensorCapture(ctx.applicationContext) }
    // Set: the readings go on after the screen is left.
    val running = remember { mutableStateOf(false) }
    val channels by capture.channels.collectAsStateWithLifecycle()
    // Keyed on the remembered capture, so start runs once each time this part enters composition.
    // The disposable it returns gets the same running holder that the switch writes.
    DisposableEffect(capture) {
        SightingsEngine.uiVisible = true
        capture.start()
        SensorCaptureDisposable(capture, running)
    }
    // From Android 12 (S) Bluetooth scanning has its own permission; before that, BLE scans need
    // fine location.
    val bleName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
        else Manifest.permission.ACCESS_FINE_LOCATION
    // The permission is checked only on first composition; after that, only the launcher callback
    // updates this value.
    val bleGranted = remember { mutableStateOf(ctx.checkSelfPermission(bleName) == PackageManager.PERMISSION_GRANTED) }
    val blePerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        bleGranted.value = ok
        // The announce scanner gave up without the grant; the engine checks it on each pass.
        if (ok) HoneAnnounceScanner.start(ctx)
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { HoneTitle("Sensors") }
        item { SensorsCoverageItem(coverage, showFindMy)(this) }
        // bleGranted is state, so a granted request removes this row on the next recomposition.
        if (!bleGranted.value) item { SensorsBlePermissionItem(blePerm)(this) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dim("Keep reading after leaving this screen", Modifier.weight(1f))
                Switch(checked = running.value, onCheckedChange = { running.value = it })
            }
        }
        // channels is collected state, so the row count follows the capture's current list.
        items(channels.size, contentType = ChannelItemContentType(ChannelNoContentType, channels)) {
            ChannelItemContent(channels)(this, it)
        }
    }
}

/** One sensor channel: its latest reading, or why there is none. */
@Composable
internal fun SensorCard(ch: SensorChannel) = HoneBox {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot is green only when the sensor exists and has a reading; NaN marks no reading
        // yet.
        Dot(if (ch.available && !ch.value.isNaN()) honeGreen else honeTextFaint)
        Mono("  ${ch.label}", color = if (ch.available) honeText else honeTextFaint)
    }
    // Availability is checked before NaN, so a missing sensor never shows as waiting. For example,
    // value 21.34, unit "°C" and 12 samples give "21.3 °C · 12 readings".
    Dim(when {
        !ch.available -> "Not on this phone"
        ch.value.isNaN() -> "Waiting for a reading"
        else -> "%.1f %s · %d readings".format(ch.value, ch.unit, ch.samples)
    })
    // The technical detail line shows only when it has text.
    if (ch.detail.isNotEmpty()) Tech(ch.detail)
}
