/*
 * Renders a card that summarizes one LiveCoverage snapshot for the current scanning window and
 * offers actions on it. The header row always shows. When coverage is not running, the card stops
 * after a one-line hint. Otherwise it prints location, Wi-Fi, BLE, scan and advertising lines,
 * followed by any issues in the error colour. A router-check label kept in local state overrides
 * coverage.routerPending once the user taps the router button. The background-location button's
 * behaviour depends on both an issue prefix and the API level.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.hone.app.sightings.LiveCoverage
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.theme.HoneGreen
import network.hone.app.ui.theme.HoneTextDim
import network.hone.app.ui.theme.HoneTextFaint

/**
 * Live coverage card for the current scanning window: countdown, location fix, Wi-Fi, BLE,
 * scan throttling, advertising state and issues, plus find-my-phone and router-check actions.
 */
@Composable
internal fun CoverageCard(coverage: LiveCoverage, onFindMy: () -> Unit) {
    // The context is needed only to launch the app details settings page and to supply the package
    // name in its URI.
    val ctx = LocalContext.current
    // Holds the label returned by SightingsEngine.beginRouterRegistration, kept across
    // recompositions by remember. Nothing here resets it, so once it is set it hides
    // coverage.routerPending.
    var pendingLabel by remember { mutableStateOf<String?>(null) }
    // The result callback is empty, so a grant changes nothing directly. The button disappears
    // only when a later snapshot no longer carries the "location only" issue.
    val bgPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Map, null, Modifier.size(24.dp),
                tint = if (coverage.running) HoneGreen else HoneTextFaint
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the title all the leftover width, which pushes the countdown to the
            // row's right edge.
            Text(
                "Coverage · this window", style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
            )
            if (coverage.running) {
                // Minutes left in the current window.
                val left = ((coverage.windowEndsMs - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
                // Long division truncates, so 150,000 ms remaining shows "2m". A window that has
                // already ended shows "0m" rather than a negative number. The value is read only
                // at composition, so it refreshes only when the card recomposes.
                Text(
                    "${left}m left",
                    style = MaterialTheme.typography.labelSmall, color = HoneTextDim
                )
            }
        }
        if (!coverage.running) {
            Text(
                "Starts with the sensor node.",
                style = MaterialTheme.typography.labelSmall, color = HoneTextFaint
            )
            // This returns only from the Column lambda, so no detail lines or buttons render while
            // coverage is stopped.
            return@Column
        }
        Spacer(Modifier.height(6.dp))
        // Location health line.
        Text(
            "Cell ${coverage.cell?.let { "$it (r${coverage.cellRes})" } ?: "unknown (no fix)"}" +
                (coverage.locAccM?.let { " · ±${it.toInt()} m" } ?: "") +
                (coverage.locAgeS?.let { " · ${it}s old" } ?: "") +
                (if (coverage.locSrc.isNotEmpty()) " · ${coverage.locSrc}" else "") +
                (if (coverage.fingerprintCells > 0) " · ${coverage.fingerprintCells} fp cells" else ""),
            style = MaterialTheme.typography.labelSmall,
            color = if (coverage.cell != null) HoneGreen else HoneTextFaint
        )
        // Wi-Fi: per-band AP counts; bands the hardware doesn't support show n/a.
        val bands = listOf("2g" to "2.4", "5g" to "5", "6g" to "6").joinToString(" · ") { (k, label) ->
            if (k in coverage.bandsSupported) {
                "$label GHz ${coverage.apByBand[k] ?: 0}"
            } else "$label GHz n/a"
        }
        // The total comes from apCount, not from the sum of the band counts. A supported band with
        // no apByBand entry shows 0, for example "Wi-Fi APs 7 (2.4 GHz 5 · 5 GHz 2 · 6 GHz n/a)".
        Text(
            "Wi-Fi APs ${coverage.apCount} ($bands)",
            style = MaterialTheme.typography.labelSmall, color = HoneTextDim
        )
        // BLE crowd, HONE devices and mobile APs.
        Text(
            "BLE crowd ${coverage.bleCrowd} · HONE devices ${coverage.honeDevices}" +
                (if (coverage.mobileAps > 0) " · mobile APs ${coverage.mobileAps}" else ""),
            style = MaterialTheme.typography.labelSmall, color = HoneTextDim
        )
        // Wi-Fi scan results and throttling state.
        Text(
            "Wi-Fi scans ${coverage.wifiScansOk} ok / ${coverage.wifiScansRefused} throttled" +
                " · throttling ${when (coverage.wifiThrottled) {
                    true -> "on"; false -> "off"; null -> "?"
                }}",
            style = MaterialTheme.typography.labelSmall, color = HoneTextFaint
        )
        // Advertising key, its derivation and the summary queue.
        Text(
            "Advertising key ${coverage.lidPrefix}… " +
                "${if (coverage.advertising) "on (${coverage.advertMode})" else "off"} · " +
                "${if (coverage.seedDerived) "from hide key" else "provisional"} · " +
                "summaries ${coverage.summariesStored} (${coverage.summariesQueued} queued)",
            style = MaterialTheme.typography.labelSmall, color = HoneTextFaint
        )
        // Each issue gets its own line. An issue starting with "location only" also controls
        // whether the background-location button appears below.
        coverage.issues.forEach { issue ->
            Text(issue, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
        // Router check: the label to put in the router's network name.
        val label = pendingLabel ?: coverage.routerPending
        // The local label takes precedence over coverage.routerPending. The instruction is hidden
        // only when both are null.
        if (label != null) {
            Text(
                "Router check: put \"$label\" in your router's network name for a few minutes.",
                style = MaterialTheme.typography.labelSmall, color = HoneGreen
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onFindMy) { Text("Find my phone") }
            // Each tap replaces pendingLabel with the engine's latest return value. If that value
            // is null, the line falls back to coverage.routerPending.
            TextButton(onClick = { pendingLabel = SightingsEngine.beginRouterRegistration() }) {
                Text("Test my router")
            }
        }
        // Background location: API 30+ must go through the app settings page; on API 29 the
        // permission can be requested directly.
        if (coverage.issues.any { it.startsWith("location only") } && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The outer check limits this button to API 29 and above, so only API 29 reaches the
            // direct-request branch.
            TextButton(onClick = {
                // Open the app's details settings page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above, the user changes location access from the app's details
                    // page instead of through a runtime prompt.
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", ctx.packageName, null)
                        )
                    )
                } else {
                    // This runs only on API 29, where ACCESS_BACKGROUND_LOCATION can be requested
                    // from the app itself.
                    bgPerm.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }) { Text("Let scans run in the background") }
        }
    }
}
