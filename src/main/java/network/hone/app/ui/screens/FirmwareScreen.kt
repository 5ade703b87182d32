/*
 * Drives a FirmwareInstaller from a screen and shows its progress; a second, static screen
 * explains Flipper setup. The installer's state flow sets the current step: Working and Failed
 * carry one, Done marks every step done, and Idle marks none. The link is polled every three
 * seconds so the Install button can enable when a Flipper appears. Tapping Install passes the
 * app's version code to installer.install in a coroutine tied to this screen.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.hone.app.fw.FirmwareInstaller
import network.hone.app.fw.FirmwareInstaller.State
import network.hone.app.fw.FirmwareInstaller.Step
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeOrange
import network.hone.app.ui.theme.honeRed
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextFaint

/**
 * Every Step entry needs a name here, since the step list reads it with getValue, which throws on
 * a missing key.
 */
private val stepNames = mapOf(
    Step.MANIFEST to "Check the signed release", Step.DOWNLOAD to "Download it", Step.CONNECT to "Connect to the Flipper",
    Step.CHECK to "Check the Flipper's storage", Step.UPLOAD to "Copy the files", Step.VERIFY to "Verify the copy",
    Step.START to "Start the update", Step.REBOOT to "Restart the Flipper", Step.CONFIRM to "Confirm the new version",
)

/** Puts HONE's firmware on a Flipper over whichever link is free, showing each step as it runs. */
@Composable
fun FirmwareScreen(onBack: () -> Unit, onHowTo: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered, so one installer and its state flow survive recomposition for as long as the
    // screen stays composed.
    val installer = remember { FirmwareInstaller(ctx) }
    val state by installer.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The string "none" means no link, and the status box and Install button both test for it.
    var link by remember { mutableStateOf(installer.link()) }
    // A cable or a pairing may come while the screen is open.
    LaunchedEffect(Unit) { while (true) { delay(3_000); link = installer.link() } }
    // A local copy lets the when branches smart-cast the state, which a delegated property does
    // not allow.
    val s = state
    // Only Working and Failed name a step; for Idle and Done, at is null.
    val at = when (s) { is State.Working -> s.step; is State.Failed -> s.step; else -> null }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HoneTitle("Flipper firmware", Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Back", color = honeOrange) }
        }
        Dim("HONE's firmware lets your Flipper count what it senses and send it through your phone. " +
            "The release is signed: it is checked before anything is copied to the Flipper.")
        HoneBox {
            Text(if (link == "none") "No Flipper found" else "Flipper found over $link", color = honeText)
            if (link == "none") Dim("Plug it into this phone with a USB cable, or pair it over Bluetooth.")
        }
        HoneBox {
            Step.entries.forEach { step ->
                val done = s is State.Done || (at != null && step < at)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Steps before at (in enum order) are green, at is red if failed or orange if
                    // working, and later ones are faint rings. For example, Working at UPLOAD
                    // shows MANIFEST to CHECK green, UPLOAD orange, and VERIFY onward hollow.
                    Dot(when { done -> honeGreen; step == at && s is State.Failed -> honeRed; step == at -> honeOrange; else -> honeTextFaint },
                        hollow = !done && step != at)
                    Spacer(Modifier.width(10.dp))
                    Text(stepNames.getValue(step), color = if (done || step == at) honeText else honeTextFaint)
                }
            }
            // Percent uses integer division, and an unknown total or empty detail is dropped. For
            // example, done 3 of total 12 with detail "x" shows "25% · x". A total of 0 with an
            // empty detail falls back to "Working…".
            when (s) {
                is State.Working -> Dim(listOf(if (s.total > 0) "${s.done * 100 / s.total}%" else "", s.detail)
                    .filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "Working…" })
                is State.Done -> Dim("Installed ${s.version} over ${s.via}.", color = honeGreen)
                is State.Failed -> Dim("Stopped: ${s.reason}", color = honeRed)
                State.Idle -> {}
            }
        }
        // Only a Failed state can forbid another attempt; every other state counts as retryable.
        val retry = (s as? State.Failed)?.retry ?: true
        // The button needs a link, no install running and a retryable state.
        PrimaryButton(if (s is State.Failed) "Try again" else "Install", Modifier.fillMaxWidth(),
            enabled = link != "none" && s !is State.Working && retry) {
            // The installed app's version code is read at tap time and narrowed to Int.
            val code = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
            scope.launch { installer.install(code) }
        }
        LineButton("How to set up a Flipper", Modifier.fillMaxWidth(), onClick = onHowTo)
    }
}

/** How a Flipper joins HONE, in the order it's done. */
@Composable
fun HowToScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HoneTitle("Set up a Flipper", Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Back", color = honeOrange) }
        }
        // The order of these pairs is the order of the steps, and each card is numbered from 1.
        listOf(
            "Put HONE's firmware on it" to "Connect the Flipper with a USB cable (or pair it over Bluetooth) and tap Install on the firmware screen. It takes a few minutes; keep it connected until it restarts.",
            "Keep it near this phone" to "With Bluetooth on, this phone hears the Flipper's announces and relays its signed counts to HONE. Any HONE phone nearby can carry them too.",
            "Let it sense" to "It counts Wi-Fi networks, radio activity, infrared and tags around it. Only counts and scrambled ids leave it, never what it heard.",
            "See what it found" to "The Flipper screen shows what it noticed today, the places it covered and what reached HONE.",
        ).forEachIndexed { i, (title, body) ->
            HoneBox {
                Text("${i + 1}. $title", color = honeText)
                Dim(body)
            }
        }
    }
}
