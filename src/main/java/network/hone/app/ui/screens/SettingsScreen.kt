/*
 * Lays out the settings page as a scrolling column of boxes. Account, language and home are always
 * shown; everyday mode stops there, and Hone mode adds theme and mode switches, bird-upload
 * toggles, the phone's node fields, navigation buttons and paused device histories. HomeRow sets
 * the home from the freshest known position and names the nearest place. DeviceHistory lists
 * paused histories from DeviceSync and FlipperSync and re-anchors each one. Toggle keeps its own
 * switch state and reports every change.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.birds.BirdsSync
import network.hone.app.birds.Places
import network.hone.app.data.DeviceSync
import network.hone.app.data.FlipperSync
import network.hone.app.home.HomeState
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.AppMode
import network.hone.app.ui.Dest
import network.hone.app.ui.theme.honeText
import org.json.JSONObject

/**
 * Settings. The everyday variant ([simpleMode]) holds the account, the daily digest, the
 * language and the home; Hone mode adds the mode and theme, what bird uploads carry, this phone's
 * node settings, links to the deeper screens and the device history. [onSignOut] opens the account
 * flow in the mode it's given.
 */
@Composable
fun SettingsScreen(simpleMode: Boolean, onNavigate: (String) -> Unit, onSignOut: (String?) -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HoneTitle("Settings")
        HoneBox { AccountSection(ctx, onSignOut) }
        HoneBox { LanguagePicker() }
        HoneBox { HomeRow(ctx) }
        // Everyday mode ends the column here, so only the account, language and home boxes appear.
        if (simpleMode) return@Column
        HoneBox {
            // Each switch saves the setting and then bumps AppMode.version, an int state whose
            // readers recompose when it changes.
            Toggle("Light theme", AppMode.light(ctx)) { AppMode.setLight(ctx, it); AppMode.version.intValue++ }
            LineButton("Back to everyday mode", Modifier.fillMaxWidth()) { AppMode.setHone(ctx, false); AppMode.version.intValue++ }
        }
        HoneBox {
            val birds = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE)
            // Read straight from the "hone_birds" preferences, defaulting to off.
            Toggle("Show my name with my birds", birds.getBoolean("show_name", false)) { birds.edit().putBoolean("show_name", it).apply() }
            Toggle("Publish lone birds by their range (tiered)", BirdsSync.tiered(ctx)) { BirdsSync.setTiered(ctx, it) }
            Toggle("Share my \"That's it\" and \"Miss\" answers", BirdsSync.labelsOptIn(ctx)) { BirdsSync.setLabelsOptIn(ctx, it) }
        }
        HoneBox {
            // Kept where DeviceStatus and Telemetry read them.
            val file = File(ctx.filesDir, "hone-node/sensor_settings.json")
            // Read once per composition of this box. A missing or unparsable file gives an empty
            // object, so optString leaves each field blank.
            val saved = remember { runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject()) }
            val nodeUrl = remember { mutableStateOf(saved.optString("node_url")) }
            val owner = remember { mutableStateOf(saved.optString("owner")) }
            val prefix = remember { mutableStateOf(saved.optString("prefix")) }
            Text("This phone's node", color = honeText)
            SettingsNodeFields(nodeUrl, owner, prefix)
            LineButton("Save", Modifier.fillMaxWidth()) {
                file.parentFile?.mkdirs()
                // The values are written into the same saved object, so any other keys in the file
                // survive a save. mkdirs runs first so the hone-node folder exists before writing.
                file.writeText(saved.put("node_url", nodeUrl.value).put("owner", owner.value).put("prefix", prefix.value).toString())
            }
        }
        // Each label opens its route through onNavigate.
        listOf("Keys, grants and node" to "keys", "Account keys" to "accountkeys", "Sensors" to Dest.Sensors.route,
            "Roles" to "roles", "Flipper" to "flipper", "Find things" to "findthings").forEach { (label, route) ->
            LineButton(label, Modifier.fillMaxWidth()) { onNavigate(route) }
        }
        HoneBox { DeviceHistory(ctx) }
    }
}

/** The home, set or moved to the phone's last known position ("Tweak it" on the home notice opens
 *  Settings for it). */
@Composable
private fun ColumnScope.HomeRow(ctx: Context) {
    val scope = rememberCoroutineScope()
    val homeSet = remember { mutableStateOf(HomeState.home(ctx) != null) }
    var said by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Home", Modifier.weight(1f), color = honeText)
        OutlinedButton({
            // The engine's last fix comes first. Otherwise the newest last-known location across
            // enabled providers is used, and runCatching drops providers that throw, for example
            // without location permission.
            val fix = SightingsEngine.lastFix() ?: ctx.getSystemService(LocationManager::class.java)?.let { lm ->
                lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
            }
            if (fix == null) said = "This phone's position isn't known yet, so the home stays as it is."
            else scope.launch {
                HomeState.setManual(ctx, fix.latitude, fix.longitude)
                homeSet.value = true
                // The name lookup runs on the IO dispatcher, and any failure counts as no name.
                val place = withContext(Dispatchers.IO) { runCatching { Places.nearestName(ctx, fix.latitude, fix.longitude) }.getOrNull() }
                said = "Home set here" + (place?.let { ", near $it." } ?: ".")
            }
        }) { HomeButtonLabel(homeSet) }
    }
    if (said.isNotEmpty()) Dim(said)
}

/** Paused device histories with their reasons, each with a Re-anchor (the mismatch notice points
 *  here); a Flipper's goes through FlipperSync, which also sends the Flipper its new head. */
@Composable
private fun ColumnScope.DeviceHistory(ctx: Context) {
    val scope = rememberCoroutineScope()
    // Merges DeviceSync's paused map with one entry per mismatched Flipper, keyed "flipper-<id>".
    // On a key clash, the Flipper entry wins because Map plus takes the right side.
    fun read() = DeviceSync.paused(ctx) + FlipperSync.mismatched(ctx).associate { "flipper-$it" to DeviceSync.MISMATCH_TEXT }
    var paused by remember { mutableStateOf(read()) }
    var said by remember { mutableStateOf("") }
    Text("Device history", color = honeText)
    if (paused.isEmpty()) Dim("Nothing is paused: every device's history matches the chain.")
    paused.forEach { (key, reason) ->
        Dim("$key: $reason")
        LineButton("Re-anchor", Modifier.fillMaxWidth()) {
            scope.launch {
                // The Flipper path is taken only while the stripped id is still mismatched; every
                // other key goes to DeviceSync.reanchor whole.
                val flipper = key.removePrefix("flipper-").takeIf { it in FlipperSync.mismatched(ctx) }
                // suspendCoroutine waits for FlipperSync's callback, and its argument becomes the
                // message. The callback must fire exactly once: if it never fires the coroutine
                // hangs, and a second resume throws.
                said = if (flipper != null) suspendCoroutine { c -> FlipperSync.reanchor(ctx, flipper) { c.resume(it) } }
                    else if (withContext(Dispatchers.IO) { DeviceSync.reanchor(ctx, key) }) "$key re-anchored."
                    else "The chain can't be reached; try again."
                // Re-read after every attempt, so a re-anchored entry drops from the list and a
                // failed one stays.
                paused = read()
            }
        }
    }
    if (said.isNotEmpty()) Dim(said)
}

/**
 * The switch starts from initial on first composition only; later changes to the source value
 * don't move it.
 */
@Composable
private fun Toggle(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = honeText)
        // Local state flips before onChange runs, so the switch moves even if saving throws.
        Switch(on, { on = it; onChange(it) })
    }
}
