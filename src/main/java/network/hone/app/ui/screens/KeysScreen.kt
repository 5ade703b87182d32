/*
 * Builds a read-only summary of the user's keys, sharing grants and node status, with navigation
 * delegated to the onBack, onFindMy and onNode callbacks. The data comes from several places: node
 * status streams from NodeViewModel, the account name is read from a file under filesDir, device
 * and share counts are loaded from the sighting store on an IO thread, and key presence comes from
 * ActiveKeyVault and RoleKeys. The tick counter links them. Incrementing it reruns the count
 * loading and rechecks the sending key. The key bottom sheet increments tick both when it is
 * dismissed and when its card reports a change.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.data.ActiveKeyVault
import network.hone.app.sightings.RoleKeys
import network.hone.app.sightings.SightingStore
import network.hone.app.sightings.SightingsEngine
import network.hone.app.telemetry.Telemetry
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeOutline
import network.hone.app.ui.theme.honeSurface
import network.hone.app.ui.theme.honeTextDim

/**
 * Settings › Keys, grants and node. Each row is labelled the plainest way:
 * the user-facing word first, the technical term in small type beneath.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeysScreen(
    onBack: () -> Unit,
    onFindMy: () -> Unit,
    onNode: () -> Unit,
    model: NodeViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Changes to running, peers, epoch or
    // seat recompose the node row.
    val state by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Read once while the screen stays in composition, because remember has no key. A missing file
    // or a read error yields "", which the account row shows as "None" and the namer row as
    // "Hidden".
    val acct = remember {
        runCatching { File(ctx.filesDir, "hone-node/witness_account").readText().trim() }
            .getOrDefault("")
    }
    val keysSheet = remember { mutableStateOf(false) }
    // Any change to this counter re-keys both the LaunchedEffect and keyOn.
    var tick by remember { mutableIntStateOf(0) }
    // Sharing permissions = grants.
    var sharing by remember { mutableStateOf<Int?>(null) }
    // Stays 0 until the load finishes, so the device row first reads "This phone".
    var devices by remember { mutableIntStateOf(0) }
    // Restarts whenever tick changes; Compose cancels the previous run before starting the new
    // one.
    LaunchedEffect(tick) {
        withContext(Dispatchers.IO) {
            // Uses the engine's store when one exists. Otherwise it opens a store on the
            // application context, so the activity context is not captured.
            val s = SightingsEngine.storeOrNull() ?: SightingStore(ctx.applicationContext)
            // A failure counts as 0 devices. A sharing failure leaves null, so the sharing row
            // keeps showing "…".
            devices = runCatching { s.ownedDevices().size }.getOrDefault(0)
            sharing = runCatching { s.sharedDevices().size }.getOrNull()
        }
    }
    // Re-checked whenever the key sheet reports a change.
    val keyOn = remember(tick) { ActiveKeyVault.has(ctx) }
    // Read once, so a change to show_name is only picked up after the screen re-enters
    // composition.
    val showName = remember {
        ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE).getBoolean("show_name", false)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Settings · for experts", color = honeTextDim, fontSize = 12.sp)
                HoneTitle("Keys, grants and node")
            }
            TextButton(onClick = onBack) { Text("Back") }
        }
        // The column scrolls vertically, so the card's rows stay reachable on short screens.
        Dim("You never need these to earn or send. Each row says what it is in plain words, with the technical name under it.")

        // One outer card with divided rows.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(honeSurface)
                .border(1.dp, honeOutline, RoundedCornerShape(18.dp)),
        ) {
            ExpertRow(
                "Your account",
                "account · owner key",
                if (acct.isEmpty()) "None" else "@$acct",
                body = "The owner key controls the account and stays off this phone. " +
                    "Keep its backup safe; nobody at Honemesh can recover it.",
            )
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Sending key",
                "active key",
                if (keyOn) "On this phone" else "Not here",
                valueColor = if (keyOn) honeGreen else honeTextDim,
                body = "Sends HONE and backs people. Encrypted with your password; every use shows what it signs and asks for the password.",
            ) {
                // Only opens the sheet; the key itself is handled by ActiveKeyCard inside the
                // sheet.
                LineButton(if (keyOn) "Manage" else "Add sending key") { keysSheet.value = true }
            }
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Posting key",
                "posting key",
                if (RoleKeys.has(ctx, "posting")) "On this phone" else "Not here",
                body = "Signs your bird reports and photos. It cannot move HONE.",
            )
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Share key",
                "memo key",
                if (RoleKeys.has(ctx, "memo")) "On this phone" else "Not here",
                body = "Opens locations other people share with you.",
            )
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Hide key",
                "hide key · hardware grant · Find My",
                if (RoleKeys.has(ctx, "hide")) "On this phone" else "Granted or not set",
                body = "Lets your devices say \"this is mine\" without telling anyone else.",
            )
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Sharing permissions",
                "grants · monthly keys",
                sharing?.let { "$it shared with you" } ?: "…",
                body = "Who can see where your things were, and whose things you can see. Revoke any time; past months stay readable until they end.",
            ) {
                LineButton("Keys and sharing") { onFindMy() }
            }
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Device keys",
                "role keys · seat key · sensor ids",
                if (devices == 0) "This phone" else "${devices + 1} devices",
                body = "One key per device. This phone: ${Telemetry.deviceId(ctx)}.",
            )
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "This phone's helper",
                "node · bootstrap peers · rounds 30 s",
                if (state.running) "Connected" else "Stopped",
                valueColor = if (state.running) honeGreen else honeAmber,
                body = "Talking to ${state.peers} devices" +
                    (state.epoch?.let { " · round ${"%,d".format(it.toLong())}" } ?: "") +
                    (state.seat?.let { " · seat $it" } ?: "") + ".",
            ) {
                LineButton("Node details") { onNode() }
            }
            HorizontalDivider(color = honeOutline)
            ExpertRow(
                "Name on birds you named",
                "namer identity",
                if (showName && acct.isNotEmpty()) "@$acct" else "Hidden",
                body = "Whether your account name shows on birds you named (Settings › Birds).",
            )
        }
    }

    // The sheet is drawn outside the scrolling column, so it overlays the whole screen.
    if (keysSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { keysSheet.value = false; tick++ },
            containerColor = honeSurface,
        ) {
            Column(Modifier.padding(24.dp)) {
                // The card's callback increments tick without closing the sheet, which refreshes
                // keyOn while the sheet stays open.
                ActiveKeyCard(acct) { tick++ }
            }
        }
    }
}
