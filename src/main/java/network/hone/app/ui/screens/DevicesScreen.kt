/*
 * Builds the "Your devices" screen from two sources. The first is the node snapshot from
 * NodeViewModel's state flow, which drives this phone's status card and NodeCard and sends
 * start/stop back through model.toggleNode. The second is three Compose states that fetchDevices
 * fills on a background loop: other devices, this phone's roles and owned things. fetchDevices
 * reads owned things from a sighting store. If a witness account is known, it then splits the
 * account's chain positions into this phone's roles and the other seats. DeviceCard keeps its own
 * expand flag, while Section and NavRow only lay out text and icons.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import network.hone.app.data.HoneChain
import network.hone.app.data.NodeSnapshot
import network.hone.app.data.Plain
import network.hone.app.sightings.SightingStore
import network.hone.app.sightings.SightingsEngine
import network.hone.app.telemetry.Telemetry
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeBlue
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeOrange
import network.hone.app.ui.theme.honeOutline
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextDim

/**
 * "Your devices": links to the other screens, this phone's status, the account's other
 * devices and owned things, and the card that starts or stops this phone's helper.
 */
@Composable
fun DevicesScreen(
    model: NodeViewModel = viewModel(),
    onNode: () -> Unit,
    onSensors: () -> Unit,
    onRoles: () -> Unit,
    onFindMy: () -> Unit,
    onFlipper: () -> Unit = {},
) {
    // The context is used for the witness file, the device id and, inside fetchDevices, for
    // opening a sighting store.
    val ctx = LocalContext.current
    val s by model.state.collectAsStateWithLifecycle()

    // This is read once for the life of the screen, since remember has no keys. A missing or
    // unreadable file gives an empty witness, which skips all chain lookups and hides the waiting
    // hint. trim drops a trailing newline.
    val witness = remember {
        runCatching { File(ctx.filesDir, "hone-node/witness_account").readText().trim() }
            .getOrDefault("")
    }
    // If this fails and is empty, only positions with no seat count as this phone, and the status
    // card's tech line ends in "device " with nothing after it.
    val myDevice = remember { runCatching { Telemetry.deviceId(ctx) }.getOrDefault("") }
    // Others: (nameOrId, recentlyReported).
    val others = remember { mutableStateOf<List<Pair<String, Boolean>>?>(null) }
    // Unlike others and myRoles, this starts as an empty list rather than null, so owned things
    // have no loading state.
    val myThings = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Roles this device opted into.
    val myRoles = remember { mutableStateOf<List<String>?>(null) }

    // Refresh the other devices, roles and owned things once a minute.
    LaunchedEffect(witness) {
        // The loop ends only when the screen leaves composition. witness is remembered without
        // keys, so the effect key never changes while the screen is shown.
        while (true) {
            // The blocking file and chain calls run on the IO dispatcher. The first fetch happens
            // at once and later ones come every 60 seconds.
            withContext(Dispatchers.IO) { fetchDevices(witness, myDevice, others, myRoles, ctx, myThings) }
            delay(60_000)
        }
    }

    // The column scrolls, so any number of other devices and owned things fit.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HoneTitle("Your devices")
        // The roles this phone took on, in plain words.
        val mine = myRoles.value.orEmpty().map { Plain.role(it).lowercase() }.sorted()

        // ── What you can do ──
        Section("Open")
        NavRow(
            Icons.Filled.Sensors, "Sensors on this phone",
            "Each sensor, what it reads and what it shares.", onSensors,
        )
        NavRow(Icons.Filled.Dashboard, "Node", "This phone's helper: start, stop and details.", onNode)
        NavRow(
            Icons.Filled.TravelExplore, "Find my things",
            "Where your tags, Flippers and old phones were last seen.", onFindMy,
        )
        // The subtitle names this phone's roles once fetchDevices has found some. Before that, or
        // with none, it shows the generic job list.
        NavRow(
            Icons.Filled.Groups, "Help run the network",
            if (mine.isEmpty()) "Timekeeper, checking panel and sensor jobs."
            else "Your jobs: ${mine.joinToString(", ")}.", onRoles,
        )
        Spacer(Modifier.height(6.dp))
        // onFlipper defaults to a no-op, so this card does nothing on tap unless the caller passes
        // a handler.
        FlipperDevicesCard(onFlipper, label = "Flipper")
        Spacer(Modifier.height(6.dp))

        Section("Status")

        val running = s.running
        val status = if (running) "Running" else "Stopped"
        val statusColor = if (running) honeGreen else honeAmber
        // For example, a running node with a seat reads "Helping the network · timekeeper seat",
        // and a stopped node ignores the seat.
        val plainState = if (running) {
            "Helping the network" + if (s.seat != null) " · timekeeper seat" else ""
        } else {
            "Not helping right now"
        }
        val seatWord = s.seat ?: "no seat"
        // For example, seat null and device id "abcdef123456" give "node · no seat · device
        // abcdef12".
        val tech = "node · $seatWord · device ${myDevice.take(8)}"
        DeviceCard(
            name = "This phone",
            status = status,
            statusColor = statusColor,
            sub = plainState,
            how = "Its sensors and microphone report every 15 minutes while it runs.",
            tech = tech,
        )

        // The account's other devices.
        for ((name, recent) in others.value.orEmpty()) {
            // The label comes only from the seat text. A seat starting with "pc" or containing
            // "listener" becomes "PC listener", and any other shows its first 6 characters.
            val named = name.startsWith("pc") || name.contains("listener")
            val title = if (named) "PC listener" else "Device ${name.take(6)}"
            DeviceCard(
                name = title,
                status = if (recent) "Online" else "Quiet",
                statusColor = if (recent) honeGreen else honeAmber,
                sub = if (recent) "Reported in the last 15 minutes" else "No report lately",
                how = if (recent) "Reporting normally." else
                    "Probably asleep or off Wi-Fi. Nothing is lost; it catches up when it wakes.",
                tech = "device $name",
            )
        }

        // Things owned by this account.
        for ((kind, id) in myThings.value.orEmpty()) {
            // Each pair is (kind, id). The id is cut to 16 characters and always gets an ellipsis,
            // even when it is shorter.
            DeviceCard(
                name = kind,
                status = "Yours",
                statusColor = honeBlue,
                sub = "Spotted by HONE devices that pass by",
                how = "Its readings are relayed by any HONE device that hears it. Only you can see where it was.",
                tech = "owned device · ${id.take(16)}…",
                action = { LineButton("Find it", onClick = onFindMy) },
            )
        }
        // Still waiting for the first answer about the other devices.
        if (others.value == null && witness.isNotEmpty()) {
            // This shows until the first fetch that reaches the chain sets others. If the
            // positions lookup keeps failing, others stays null and the hint stays up. With no
            // witness, fetchDevices returns early, so the hint never shows.
            Dim("Asking for your other devices…")
        }

        // Start/stop here, details on Node.
        NodeCard(s, onToggle = { model.toggleNode(s) }, onDetails = onNode)
    }
}

/** Card with a status [Dot], name and coloured status, one plain line, and — on tap —
 *  a longer explanation and a small technical line. Optional [action] goes below. */
@Composable
private fun DeviceCard(
    name: String,
    status: String,
    statusColor: Color,
    sub: String,
    how: String,
    tech: String,
    action: (@Composable () -> Unit)? = null,
) {
    // Expansion is remembered by position in the composition. The cards built in the loops have no
    // keys, so if the list order changes, an open card's state stays with its slot, not its
    // device.
    var expanded by remember { mutableStateOf(false) }
    // The outline turns orange while the card is expanded, so an open card stands out.
    HoneBox(
        color = if (expanded) honeOrange else honeOutline,
        onClick = { expanded = !expanded },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(statusColor)
            Spacer(Modifier.width(10.dp))
            Text(
                name, Modifier.weight(1f), color = honeText, fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                status, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (expanded) "Less" else "More",
                tint = honeTextDim,
            )
        }
        Dim(sub)
        if (expanded) {
            Dim(how)
            Tech(tech)
        }
        // The action shows whether or not the card is expanded.
        action?.invoke()
    }
}

@Composable
private fun NodeCard(s: NodeSnapshot, onToggle: () -> Unit, onDetails: () -> Unit) {
    // This card uses fixed colours rather than the theme values used by DeviceCard.
    androidx.compose.foundation.layout.Column(
        Modifier
            .fillMaxWidth()
            .background(
                Color(0xFF16191D),
                androidx.compose.foundation.shape.RoundedCornerShape(18.dp),
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(if (s.running) Color(0xFF7ED37A) else Color(0xFFE0B860))
            Spacer(Modifier.width(8.dp))
            Text(
                if (s.running) "This phone's helper is connected" else "This phone's helper is stopped",
                color = Color(0xFFF4F2ED), fontWeight = FontWeight.Bold,
            )
        }
        val techLine = buildString {
            // The peer count always shows, and the round and sealed parts are added only when the
            // snapshot has them.
            append("Talking to ${s.peers} devices")
            // %,d groups digits by the default locale, for example round 1234567 shows as "round
            // 1,234,567" in English.
            s.epoch?.let { append(" · round %,d".format(it.toLong())) }
            s.sealedToday?.let { append(" · $it sealed today") }
        }
        androidx.compose.material3.Text(
            techLine, color = Color(0xFFC9CDD2), fontSize = 13.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons have weight 1f, so they split the row's width equally.
            OutlinedButton(
                onClick = onToggle,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(22.dp),
            ) {
                Text(
                    if (s.running) "Stop helper" else "Start helper",
                    color = Color(0xFFF4F2ED),
                    fontWeight = FontWeight.Bold,
                )
            }
            OutlinedButton(
                onClick = onDetails,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(22.dp),
            ) {
                Text("Details", color = Color(0xFFF4F2ED), fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // Headings are uppercased here, so callers pass normal text.
    Text(
        title.uppercase(), color = honeTextDim, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
    )
}

@Composable
private fun NavRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // No colour is passed, so the box uses HoneBox's default outline.
    HoneBox(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This icon is decorative, so it has no content description. The chevron carries
            // "Open" instead.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = honeOrange)
            Spacer(Modifier.width(12.dp))
            Column(
                Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = honeText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Dim(sub)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = "Open", tint = honeTextDim)
        }
    }
}

/**
 * Fills the lists above. From the chain: the account's staking positions name its devices
 * (`account@seat`) and the jobs they hold; the jobs on the account itself or on this phone's seat
 * are this phone's roles, every other seat is another device, recently reported when its sensor
 * claims reached the chain within the last 15 minutes (30 rounds). The owned things are the
 * devices paired on this phone for Find My. A failed lookup leaves the previous value.
 */
private fun fetchDevices(
    witness: String,
    myDevice: String,
    others: MutableState<List<Pair<String, Boolean>>?>,
    myRoles: MutableState<List<String>?>,
    ctx: Context,
    myThings: MutableState<List<Pair<String, String>>>,
) {
    // The engine's store when it runs; one opened here is closed again.
    val engineStore = SightingsEngine.storeOrNull()
    // The running engine's store is shared. A store opened here exists only for this read.
    val store = engineStore ?: SightingStore(ctx.applicationContext)
    // A failed read leaves the previous owned things. This runs before the witness check, so owned
    // things still show without an account.
    runCatching { store.ownedDevices() }.onSuccess { myThings.value = it }
    // Only the store opened here is closed. Closing the engine's store would break the engine.
    if (engineStore == null) store.close()
    if (witness.isEmpty()) return
    // A null result (failed lookup) returns here, so the previous roles and other devices stay.
    // Positions whose node isMine rejects are dropped.
    val positions = HoneChain.positions(witness)?.filter { HoneChain.isMine(witness, it.node) } ?: return
    // The seat is the text after the first '@', or empty if there is none, for example "acct@pc-1"
    // gives "pc-1".
    fun seat(node: String) = node.substringAfter('@', "")
    // A position belongs to this phone if it has no seat or its seat starts with the device id. An
    // empty device id matches only seatless positions.
    val isThisPhone = { node: String -> seat(node).isEmpty() || (myDevice.isNotEmpty() && seat(node).startsWith(myDevice)) }
    // distinct keeps each role once even when several positions hold it.
    myRoles.value = positions.filter { isThisPhone(it.node) }.map { it.role }.distinct()
    // A null tip marks every other seat as not recent.
    val tip = HoneChain.tip()
    // There is one entry per distinct seat, in order of first appearance, and each costs its own
    // usefulness lookup.
    others.value = positions.filterNot { isThisPhone(it.node) }.map { seat(it.node) }.distinct().map { seat ->
        val claims = HoneChain.usefulness("$witness@$seat")?.claims.orEmpty()
        // For example, with tip 1000, a claim at epoch 975 (difference 25) counts as recent and
        // one at 960 (difference 40) does not. A claim epoch above the tip gives a negative
        // difference, which also counts.
        seat to (tip != null && claims.any { tip - it.claimedEpoch <= 30 })
    }
}
