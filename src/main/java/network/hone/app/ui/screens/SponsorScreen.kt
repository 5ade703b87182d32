/*
 * Shows a three-tab sponsor screen: an invite link to copy or share, an information panel behind
 * the chain's voucher gate, and the delegations this wallet has made to other nodes. The account
 * id is read once from a file under the app's files directory. A LaunchedEffect keyed on that id
 * fills the gate, free-balance and backed-list state on the IO dispatcher, and the tabs read that
 * state. The Invite tab's button raises a bottom sheet holding DelegateFlow, and the Backed tab
 * draws one BackedCard per delegation.
 */
package network.hone.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import network.hone.app.data.ChainHttp
import network.hone.app.data.HoneChain
import network.hone.app.data.Plain
import network.hone.app.ui.theme.HoneMono
import network.hone.app.ui.theme.HoneSurface
import network.hone.app.ui.theme.HoneText
import network.hone.app.ui.theme.HoneTextFaint

/**
 * SPONSOR — invite link, the voucher gate, and the listeners this wallet backs
 * (positions that are not on its own node).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SponsorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Any read failure, such as a missing file, gives an empty account. That disables every button
    // below and skips the balance and positions queries.
    val account = remember {
        runCatching { File(context.filesDir, "hone-node/witness_account").readText().trim() }.getOrDefault("")
    }
    // Invite (index 0) is selected by default.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Drives the ModalBottomSheet. Plain remember is used, so an open sheet does not survive a
    // configuration change the way the rememberSaveable tab index does.
    var backSheet by remember { mutableStateOf(false) }

    // Loaded once per account: the voucher gate, the free balance and this wallet's delegations.
    var vouchersGate by remember { mutableStateOf(ChainGate.Unknown) }
    // Null both before loading and when the balance call gives nothing. The Invite tab shows a
    // dash then.
    var free by remember { mutableStateOf<Long?>(null) }
    // (delegated position, listener's registered-seat record if it has one).
    var backed by remember { mutableStateOf<List<Pair<HoneChain.Position, JSONObject?>>?>(null) }
    // The account is remembered, so this runs once per entry into composition. The voucher gate is
    // queried even when there is no account.
    LaunchedEffect(account) {
        withContext(Dispatchers.IO) {
            // A null answer maps to Unknown, so a failed query is kept apart from an explicit Off.
            vouchersGate = when (HoneChain.vouchersOn()) {
                true -> ChainGate.Live; false -> ChainGate.Off; null -> ChainGate.Unknown
            }
            if (account.isNotEmpty()) {
                // The balance's null result stays null through the conversion to Long.
                free = ChainHttp.balanceHunits(account)?.toLong()
                // Positions on this wallet's own node are dropped. A seat record is fetched only
                // for nodes containing '@' and kept only if it says registered. For example,
                // "alice@abc123" triggers a lookup, while "alice" pairs with null. If positions
                // returns null, backed stays null and the tab keeps saying "Asking the network…".
                backed = HoneChain.positions(account)
                    ?.filter { !HoneChain.isMine(account, it.node) }
                    ?.map { p ->
                        p to (if (p.node.contains('@')) HoneChain.seat(p.node)?.takeIf { it.optBoolean("registered") } else null)
                    }
            }
        }
    }

    // Built even for an empty account; the Copy and Share buttons are disabled in that case.
    val inviteLink = "https://invite.example/join?ref=$account"
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HoneTitle("Bring people in", modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Done") }
        }
        // The label order must match the when branches below: 0 is Invite, 1 is Vouchers, and any
        // other index is Backed.
        Segmented(listOf("Invite", "Vouchers", "Backed"), tab, { tab = it })

        when (tab) {
            // ── Invite — open by default, no gate.
            0 -> {
                HoneBox {
                    Dim("Your invite link")
                    // Only the display drops the scheme; Copy and Share use the full link.
                    Text(
                        inviteLink.removePrefix("https://"),
                        color = HoneText,
                        fontFamily = HoneMono,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LineButton("Copy link", enabled = account.isNotEmpty(), modifier = Modifier.weight(1f)) {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("HONE invite", inviteLink))
                        }
                        LineButton("Share", enabled = account.isNotEmpty(), modifier = Modifier.weight(1f)) {
                            // Wraps an ACTION_SEND text intent in a chooser, so the user picks the
                            // target app.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, inviteLink),
                                    "Share invite",
                                ),
                            )
                        }
                    }
                    Dim("The link tells HONE who invited them. It holds no key and moves no HONE.", color = HoneTextFaint)
                }
                HoneBox {
                    Text("Back a new listener", color = HoneText, fontWeight = FontWeight.Bold)
                    Dim("Lend HONE to someone's listener so it earns from day one. It stays yours and comes back as their own savings grow.")
                    Mono(free?.let { "${Plain.hone(it)} free to use" } ?: "—", size = 13)
                    InkButton("Back a listener", enabled = account.isNotEmpty(), onClick = { backSheet = true })
                }
            }

            // ── Vouchers — shown behind the chain's voucher gate.
            1 -> {
                ComingSoon(
                    "Vouchers",
                    "Pay for new listeners in advance. A single-use voucher is for one person; a multi-use one (for a club or a class) has a number of places. Each has a claim window; unclaimed HONE comes back to you when it closes, and you can cancel and get a refund any time before.",
                    vouchersGate,
                )
                // The note about phone-made vouchers appears only when the gate reads Live.
                if (vouchersGate == ChainGate.Live) {
                    Dim("Making vouchers from the phone arrives in a coming app update.")
                }
                Tech("SPONSOR_VOUCHER_CREATE / CANCEL · SENSOR_SEAT_CLAIM · up to 100 places, 30-day window")
            }

            // ── Backed — your delegations, read from the chain.
            else -> {
                Dim("Listeners you back. Your HONE returns as each one's own savings grow.")
                // Copied into a local val so the delegated var can be smart-cast in the checks
                // below.
                val liveBacked = backed
                // The checks run in order: no account, then still loading, then empty. A non-empty
                // list matches none of them and is drawn only by the forEach below.
                when {
                    account.isEmpty() -> Dim("This phone has no HONE account.")
                    liveBacked == null -> Dim("Asking the network…")
                    liveBacked.isEmpty() -> Dim("You don't back anyone yet.")
                }
                // Does nothing while the list is null.
                liveBacked?.forEach { (pos, seat) -> BackedCard(pos, seat) }
            }
        }
    }

    if (backSheet) {
        ModalBottomSheet(onDismissRequest = { backSheet = false }, containerColor = HoneSurface) {
            // The sheet opens DelegateFlow preset to the "sensor" role. Dismissing the sheet
            // clears backSheet.
            DelegateFlow(
                account = account,
                initialRole = "sensor",
            )
        }
    }
}

/** A delegated listener: who it is, how much of the loan is paid back, and a technical line. */
@Composable
private fun BackedCard(pos: HoneChain.Position, seat: JSONObject?) {
    val listener = pos.node
    HoneBox {
        Row(verticalAlignment = Alignment.Top) {
            // Builds the label from the node string. For example, "alice@0123456789" becomes
            // "@alice · device 012345", and "bob" becomes "@bob".
            val name = "@" + listener.substringBefore('@') +
                (if (listener.contains('@')) " · device " + listener.substringAfter('@').take(6) else "")
            Text(name, color = HoneText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Mono(Plain.hone(pos.amount), size = 13)
        }
        if (seat != null) {
            // Payback progress from the listener's seat record: owner_stake of payback_target.
            val owner = seat.optLong("owner_stake")
            // A missing or zero payback_target reads as 0 and is raised to 1, so the division
            // below never divides by zero.
            val target = seat.optLong("payback_target").coerceAtLeast(1L)
            // Only the caption is capped. With owner 150 and target 100, the caption reads 100 of
            // 100 while the fraction passed is 1.5.
            val shown = owner.coerceAtMost(target)
            ProgressLine(owner.toFloat() / target, caption = "${Plain.hone(shown)} of ${Plain.hone(target)} paid back")
        } else {
            // Shown for positions with no registered seat, including nodes without '@'.
            Dim("${Plain.role(pos.role)} · you can take it back from Wallet › Back someone")
        }
        // Per-listener technical line: role and node of the stake.
        Tech("${pos.role} stake on ${listener.take(40)}")
    }
}
