/*
 * Draws the phone's node screen from the state that a NodeViewModel exposes, recomposing whenever
 * that state changes. A scrolling column holds a status block, whose colours, words and button
 * label all follow s.running, and then a bordered card of six rows. Each row pairs a plain label
 * and a technical name with a value and a short explanation. The start/stop button is the only
 * action, and it hands the current state back to model.toggleNode. Values that may still be null
 * show an ellipsis, except the seat, which has its own wording.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import network.hone.app.data.Plain
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeOutline
import network.hone.app.ui.theme.honeSurface
import network.hone.app.ui.theme.honeText

/**
 * "Node": this phone's helper in detail. Its state with the start/stop button, then each thing
 * the node reports in plain words, the technical name beneath.
 */
@Composable
fun DeviceScreen(model: NodeViewModel = viewModel()) {
    // collectAsStateWithLifecycle stops collecting when the lifecycle falls below STARTED, so s
    // holds the last state received until the screen is visible again.
    val s by model.state.collectAsStateWithLifecycle()
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it; the two padding calls add up to 16 dp at the sides, 20 dp at the top and 24 dp at
    // the bottom.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HoneTitle("This phone's helper")
        // While running, both the box and the dot use honeGreen; when stopped, the box takes the
        // outline colour and the dot turns amber.
        HoneBox(color = if (s.running) honeGreen else honeOutline) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(if (s.running) honeGreen else honeAmber)
                Spacer(Modifier.width(10.dp))
                Text(
                    if (s.running) "Running" else "Stopped",
                    Modifier.weight(1f), color = honeText, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                // The label and the state handed to toggleNode come from the same snapshot s, so
                // the click acts on the state the user saw.
                LineButton(if (s.running) "Stop helper" else "Start helper") { model.toggleNode(s) }
            }
            // The node's raw status text appears beneath in technical form, prefixed with "node ·
            // ".
            Tech("node · ${s.statusText}")
        }

        // Clip, background and border share one 18 dp shape, so the fill and the outline meet at
        // the same rounded corners.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(honeSurface)
                .border(1.dp, honeOutline, RoundedCornerShape(18.dp)),
        ) {
            ExpertRow(
                "Devices it talks to", "peers", "${s.peers}",
                body = "Other HONE devices this phone is connected to.",
            )
            // Dividers sit only between rows, so there is none after the last one.
            HorizontalDivider(color = honeOutline)
            // "%,d" adds the default locale's grouping separators, for example 1234567 becomes
            // "1,234,567" in an English locale; a null epoch shows "…".
            ExpertRow(
                "Network round", "epoch · rounds 30 s", s.epoch?.let { "%,d".format(it.toLong()) } ?: "…",
                body = "The round the network has reached.",
            )
            HorizontalDivider(color = honeOutline)
            // takeIf keeps a role name only when its flag is set, and listOfNotNull drops the
            // rest, so isMiner true with isClock false gives just Plain.role("miner"). With both
            // flags false the list is empty, and the row reads "None".
            ExpertRow(
                "Jobs", "miner · clock",
                listOfNotNull("miner".takeIf { s.isMiner }, "clock".takeIf { s.isClock })
                    .joinToString(", ") { Plain.role(it) }.ifEmpty { "None" },
                body = "What this phone does for the network while it runs.",
            )
            HorizontalDivider(color = honeOutline)
            // An unset seat reads "No seat" and not "…", so a missing seat is shown as an answer
            // rather than as a value still loading.
            ExpertRow(
                "Seat", "account@seat key", s.seat ?: "No seat",
                body = "This phone's place on the network, linked to your account.",
            )
            HorizontalDivider(color = honeOutline)
            // A null sealedToday shows "…"; any number, zero included, is shown as it is.
            ExpertRow(
                "Sealed today", "seals", s.sealedToday?.toString() ?: "…",
                body = "Rounds this seat helped seal since midnight (UTC).",
            )
            HorizontalDivider(color = honeOutline)
            // balanceUnits is converted to Long before Plain.hone formats it; null shows "…".
            ExpertRow(
                "Balance", "witness account · H-Units", s.balanceUnits?.let { Plain.hone(it.toLong()) } ?: "…",
                body = "What the linked account holds.",
            )
        }
    }
}
