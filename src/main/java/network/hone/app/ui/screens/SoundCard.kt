/*
 * A Compose card lets the user switch sound sensing on and off and shows live figures from
 * SoundSensing.live while it is on. Turning the switch on never enables anything directly. It
 * opens a notice dialog whose Enable button stays disabled until a checkbox is ticked, and that
 * button then requests permissions. Only a granted RECORD_AUDIO calls acceptNoticeAndEnable,
 * starts NodeService and sets the local enabled flag. Turning the switch off calls disable at
 * once, and the flag drives both the card's contents and a LaunchedEffect that starts sensing.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import network.hone.app.service.NodeService
import network.hone.app.sound.SoundSensing
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

/**
 * One card, gated by the local-law notice. Shows what is running, how much
 * has been heard, and how much was thrown away for voices.
 */
@Composable
fun SoundCard() {
    val context = LocalContext.current
    // Because it is collected with the lifecycle, updates pause while the screen is below the
    // started state and resume when it returns.
    val live by SoundSensing.live.collectAsStateWithLifecycle()
    // The initial value is read from isEnabled only on first composition, so a change made
    // elsewhere afterwards is not picked up here.
    var enabled by remember { mutableStateOf(SoundSensing.isEnabled(context)) }
    var showNotice by remember { mutableStateOf(false) }

    // Microphone grant (plus notifications on 33+), requested from the notice dialog.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { r ->
        if (r[Manifest.permission.RECORD_AUDIO] == true) {
            // Only the microphone result is checked, so a denied notification grant on 33+ does
            // not block enabling. If the microphone is denied, nothing changes and the switch
            // stays off.
            SoundSensing.acceptNoticeAndEnable(context)
            NodeService.start(context)
            // Flipping the flag also fires the effect below, which calls SoundSensing.start and
            // NodeService.start again after the calls made here.
            enabled = true
        }
    }

    // Because it is keyed on enabled, the effect runs on first composition and again on each
    // change. When the flag becomes false it does nothing, and stopping is left to disable.
    LaunchedEffect(enabled) {
        if (enabled) {
            // Already enabled: just make sure it runs.
            SoundSensing.start(context)
            NodeService.start(context)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.GraphicEq,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = if (enabled) honeGreen
                else honeTextFaint,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Sound sensing", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold)
                Text(
                    text = if (enabled) "${live.status} · ${live.framesHeard} clips · " +
                        "${live.framesHuman} with voices dropped"
                    else "bird check + ambient noise · off",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (enabled) honeGreen
                    else honeTextFaint,
                )
            }
            // Checking the switch only opens the notice, and enabled stays false until the
            // permission callback. Dismissing the dialog therefore leaves the switch off.
            Switch(
                checked = enabled,
                onCheckedChange = {
                    if (it) showNotice = true
                    else {
                        SoundSensing.disable(context)
                        enabled = false
                    }
                },
            )
        }
        if (enabled) {
            Spacer(Modifier.height(10.dp))
            // The noise line appears only once lastLeq is non-null. It is rounded to one decimal
            // in the default locale, so -42.37 shows as -42.4.
            live.lastLeq?.let { leq ->
                Text(
                    "Noise: ${"%.1f".format(leq)} dBFS (uncalibrated)",
                    style = MaterialTheme.typography.labelSmall,
                    color = honeTextDim,
                )
            }
            // When species exist, the label ends after the colon and the entries below follow it.
            Text(
                "This window: ${if (live.windowSpecies.isEmpty()) "no species yet" else ""}",
                style = MaterialTheme.typography.labelSmall,
                color = honeTextDim,
            )
            // At most the first six entries are shown, in list order. The value conf is a
            // fraction, scaled and truncated, so 0.876 shows as 87%.
            live.windowSpecies.take(6).forEach { d ->
                Text("  ${d.name} · ${(d.conf * 100).toInt()}%",
                    style = MaterialTheme.typography.bodySmall)
            }
            // This line is hidden while the count is zero.
            if (live.reportsStored > 0) {
                Text("${live.reportsStored} window reports kept",
                    style = MaterialTheme.typography.labelSmall,
                    color = honeTextFaint)
            }
        }
    }

    // Because ticked is remembered inside this branch, it is forgotten when the dialog closes, and
    // the box starts unticked on every reopening.
    if (showNotice) {
        // The local-law box must be ticked before the permission request can be made.
        var ticked by remember { mutableStateOf(false) }
        // Tapping outside the dialog or pressing "Not now" only closes it and leaves enabled
        // unchanged.
        AlertDialog(
            onDismissRequest = { showNotice = false },
            confirmButton = {
                TextButton(
                    enabled = ticked,
                    onClick = {
                        showNotice = false
                        val perms = buildList {
                            add(Manifest.permission.RECORD_AUDIO)
                            // POST_NOTIFICATIONS is a runtime permission only from API 33, so it
                            // is requested only there.
                            if (Build.VERSION.SDK_INT >= 33)
                                add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        launcher.launch(perms.toTypedArray())
                    },
                ) { Text("Enable") }
            },
            dismissButton = { TextButton(onClick = { showNotice = false }) { Text("Not now") } },
            title = { Text("Before you turn sound sensing on") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(SoundSensing.NOTICE, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))

                    // Making the whole row clickable lets a tap on the label text toggle the box
                    // as well.
                    Row(
                        Modifier.clickable { ticked = !ticked },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = ticked,
                            onCheckedChange = { ticked = it },
                        )
                        Text("I have checked my local laws and want to turn on Sound sensing.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}
