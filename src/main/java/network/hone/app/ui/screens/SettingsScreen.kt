package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import network.hone.app.birds.BirdsSync
import network.hone.app.ui.AppMode
import network.hone.app.ui.Dest
import network.hone.app.ui.theme.honeText
import org.json.JSONObject

/**
 * Settings. The everyday variant ([simpleMode]) holds the account, the daily digest and the
 * language; Hone mode adds the mode and theme, what bird uploads carry, this phone's node settings
 * and links to the deeper screens. [onSignOut] opens the account flow in the mode it's given.
 */
@Composable
fun SettingsScreen(simpleMode: Boolean, onNavigate: (String) -> Unit, onSignOut: (String?) -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HoneTitle("Settings")
        HoneBox { SettingsSectionContent(ctx, onSignOut) }
        HoneBox { LanguagePicker() }
        if (simpleMode) return@Column
        HoneBox {
            Toggle("Light theme", AppMode.light(ctx)) { AppMode.setLight(ctx, it); AppMode.version.intValue++ }
            LineButton("Back to everyday mode", Modifier.fillMaxWidth()) { AppMode.setHone(ctx, false); AppMode.version.intValue++ }
        }
        HoneBox {
            val birds = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE)
            Toggle("Show my name with my birds", birds.getBoolean("show_name", false)) { birds.edit().putBoolean("show_name", it).apply() }
            Toggle("Publish lone birds by their range (tiered)", BirdsSync.tiered(ctx)) { BirdsSync.setTiered(ctx, it) }
            Toggle("Share my \"That's it\" and \"Miss\" answers", BirdsSync.labelsOptIn(ctx)) { BirdsSync.setLabelsOptIn(ctx, it) }
        }
        HoneBox {
            // Kept where DeviceStatus and Telemetry read them.
            val file = File(ctx.filesDir, "hone-node/sensor_settings.json")
            val saved = remember { runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject()) }
            val nodeUrl = remember { mutableStateOf(saved.optString("node_url")) }
            val owner = remember { mutableStateOf(saved.optString("owner")) }
            val prefix = remember { mutableStateOf(saved.optString("prefix")) }
            Text("This phone's node", color = honeText)
            SettingsNodeFields(nodeUrl, owner, prefix)
            LineButton("Save", Modifier.fillMaxWidth()) {
                file.parentFile?.mkdirs()
                file.writeText(saved.put("node_url", nodeUrl.value).put("owner", owner.value).put("prefix", prefix.value).toString())
            }
        }
        listOf("Keys, grants and node" to "keys", "Account keys" to "accountkeys", "Sensors" to Dest.Sensors.route,
            "Roles" to "roles", "Flipper" to "flipper", "Find things" to "findthings").forEach { (label, route) ->
            LineButton(label, Modifier.fillMaxWidth()) { onNavigate(route) }
        }
    }
}

@Composable
private fun Toggle(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = honeText)
        Switch(on, { on = it; onChange(it) })
    }
}
