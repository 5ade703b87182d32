/*
 * Shows a HONE wallet: a balance split into free, set-aside and backing-others amounts, a Send /
 * Back someone tab, receive and sending-key sheets, and recent activity. WalletScreen collects
 * identity and history from the view model and fetches positions off the main thread. It passes
 * those positions to YouHave, which derives the totals. History is collapsed by groupTx and
 * rendered as TxRow entries, first twenty groups only. Each sheet is shown while a local boolean
 * flag is set, and its dismiss callback clears that flag.
 */
package network.hone.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.data.HoneChain
import network.hone.app.data.Plain
import network.hone.app.data.Tx
import network.hone.app.data.TxDirection
import network.hone.app.data.TxStatus
import network.hone.app.ui.components.QrCode
import network.hone.app.ui.theme.*

@Composable
fun WalletScreen(
    model: WalletViewModel = viewModel(),
    onEarnings: () -> Unit = {},
    onOpenBackings: (() -> Unit)? = null,
    onOpenHistory: (() -> Unit)? = null,
    onOpenNodes: (() -> Unit)? = null,
) {
    // Both flows are collected with lifecycle awareness, so updates stop arriving while the screen
    // is below the started state.
    val identity by model.identity.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    // The sheet flags use plain remember, so an open sheet closes on recreation, while the tab
    // below uses rememberSaveable and survives it.
    var receiveOpen by remember { mutableStateOf(false) }
    var sendingOpen by remember { mutableStateOf(false) }
    /** 0 = Send, 1 = Back someone. */
    var tab by rememberSaveable { mutableIntStateOf(0) }

    // An empty address means no account; it gates both the positions fetch and the send/back box.
    val acct = identity.address
    // Positions placed from this account; refreshed when the account or its balance changes.
    var positions by remember { mutableStateOf<List<HoneChain.Position>?>(null) }
    // Keying on the address and the balance restarts the effect, cancelling any fetch still
    // running, whenever either changes.
    LaunchedEffect(acct, identity.balanceHunits) {
        if (acct.isNotEmpty()) {
            // When HoneChain.positions returns null, the last known list is kept rather than going back
            // to unknown, so a failed refresh does not blank the figures.
            positions = withContext(Dispatchers.IO) { HoneChain.positions(acct) } ?: positions
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Wordmark + the identity's name (the address lives behind "Sending key").
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "HONE",
                Modifier.weight(1f),
                color = honeOrange,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = OrnDisplay,
                letterSpacing = 3.sp,
            )
            Text(identity.name, color = honeTextDim, fontSize = 13.sp)
        }
        // An unknown balance is passed as null so YouHave shows a dash instead of a misleading
        // zero.
        YouHave(if (identity.balanceKnown) identity.balanceHunits.toLong() else null, positions, acct, onEarnings)
        // Tab 0 selects SendFlow; any other value selects DelegateFlow.
        Segmented(listOf("Send", "Back someone"), tab) { tab = it }
        // The account check comes first, so neither flow is ever composed with an empty address.
        HoneBox {
            if (acct.isEmpty()) Dim("This phone has no HONE account yet.")
            else if (tab == 0) SendFlow(acct, true)
            else DelegateFlow(acct, true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LineButton("Receive", Modifier.weight(1f)) { receiveOpen = true }
            LineButton("Sending key", Modifier.weight(1f)) { sendingOpen = true }
        }
        // These entries appear only when the caller supplies a navigation callback.
        if (onOpenBackings != null) HoneBox(onClick = onOpenBackings) { Dim("Backings") }
        if (onOpenNodes != null) HoneBox(onClick = onOpenNodes) { Dim("Nodes") }
        // Recent, grouped by counterparty.
        Text("Recent", color = honeText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // An empty history reads as still loading until the balance is known, and as no activity
        // after that.
        if (history.isEmpty()) Dim(if (identity.balanceKnown) "Nothing yet." else "Asking the network…")
        else {
            // groupTx runs over the whole history before the cut to 20 rows, so a row's count and
            // total include every matching transfer, not only recent ones.
            HoneBox { for ((tx, count, total) in groupTx(history).take(20)) TxRow(tx, count, total) }
        }
        if (onOpenHistory != null) TextButton(onOpenHistory) { Text("All activity") }
    }
    // Dismissing the sheet clears the flag, which removes it from composition.
    if (receiveOpen) ReceiveSheet(identity.name, identity.address) { receiveOpen = false }
    if (sendingOpen) ActionSheet({ sendingOpen = false }) {
        Column(Modifier.padding(24.dp)) { ActiveKeyCard(identity.address) }
    }
}

@Composable
private fun YouHave(
    free: Long?,
    positions: List<HoneChain.Position>?,
    me: String,
    onEarnings: () -> Unit,
) {
    // Null positions give null here, which formatAmount shows as a dash. Example: positions of 300
    // on an own node and 200 on another give setAside 300 and backingOthers 200.
    val setAside = positions?.filter { HoneChain.isMine(me, it.node) }?.sumOf { it.amount }
    // Positions on nodes that are not this account's.
    val backingOthers = positions?.filter { !HoneChain.isMine(me, it.node) }?.sumOf { it.amount }
    HoneBox {
        Dim("You have")
        Row(verticalAlignment = Alignment.Bottom) {
            // The total needs all three parts; with free 1000 and the example above it is 1500,
            // and if any part is unknown the whole figure shows a dash.
            val total = if (free != null && setAside != null && backingOthers != null) {
                free + setAside + backingOthers
            } else null
            Text(
                formatAmount(total),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = HoneMono,
                color = honeText,
            )
            Spacer(Modifier.width(6.dp))
            Text("HONE", fontSize = 16.sp, color = honeOrange, fontFamily = HoneMono, modifier = Modifier.padding(bottom = 6.dp))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each pair becomes an equal-width column with its label above its formatted amount.
            listOf(
                "Free to use" to free,
                "Set aside" to setAside,
                "Backing others" to backingOthers,
            ).forEach { (label, v) ->
                Column(Modifier.weight(1f)) {
                    Dim(label)
                    Mono(formatAmount(v))
                }
            }
        }
        // Zero content padding lines the button's text up with the rest of the box.
        TextButton(onEarnings, contentPadding = PaddingValues(0.dp)) { EarningsLabel() }
    }
}

/** Formats an amount, or a dash when it is unknown. */
private fun formatAmount(v: Long?): String = v?.let { Plain.hone(it) } ?: "—"

/** Collapses repeat transfers with the same counterparty and direction into one row with a count and a total.
    Counterparties starting with "@" are never merged. */
private fun groupTx(h: List<Tx>): List<Triple<Tx, Int, Long>> {
    // items holds the output rows in first-seen order; byKey maps a counterparty-plus-direction
    // key to a row's index in items.
    val items = ArrayList<Triple<Tx, Int, Long>>()
    val byKey = HashMap<String, Int>()
    for (tx in h) {
        // The key joins the counterparty with the direction's string form, so transfers to the
        // same party in opposite directions stay separate.
        val key = tx.counterparty + tx.direction
        // "@" counterparties skip the lookup, so each of them always starts a new row.
        val i = if (tx.counterparty.startsWith("@")) null else byKey[key]
        if (i != null) {
            // The first transfer seen stays as the row's representative, so its status and memo
            // are shown. Example: outgoing 5, 7 and 8 to one party become (first, 3, 20).
            items[i] = Triple(items[i].first, items[i].second + 1, items[i].third + tx.amountHunits.toLong())
            continue
        }
        // Only mergeable counterparties are registered, recording the index the new row is about
        // to take.
        if (!tx.counterparty.startsWith("@")) byKey[key] = items.size
        items.add(Triple(tx, 1, tx.amountHunits.toLong()))
    }
    return items
}

@Composable
private fun TxRow(tx: Tx, count: Int = 1, total: Long = tx.amountHunits.toLong()) {
    // Every direction other than IN is shown as outgoing.
    val inc = tx.direction == TxDirection.IN
    val sign = if (inc) "+" else "−"
    // "@" counterparties get the generic "transfer" label, with the raw counterparty still passed
    // along.
    val lead = tx.counterparty.startsWith("@")
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The multiplier suffix appears only on rows that merged more than one transfer.
            Text(
                Plain.entry(if (lead) "transfer" else tx.counterparty, !inc, tx.counterparty) +
                    if (count > 1) " ×$count" else "",
                color = honeText,
                fontSize = 14.sp,
            )
            // The memo comes from the representative transfer only; memos of merged transfers are
            // not shown.
            tx.memo?.let { Text(it, color = honeTextFaint, fontSize = 12.sp) }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The grouped total is shown rather than the single amount, green for incoming.
            Text(
                sign + Plain.hone(total),
                color = if (inc) honeGreen else honeText,
                fontSize = 14.sp,
                fontFamily = HoneMono,
            )
            // Confirmed transfers show no chip, so only pending and failed ones are marked.
            if (tx.status != TxStatus.CONFIRMED) StatusChip(tx.status)
        }
    }
}

@Composable
private fun StatusChip(status: TxStatus) {
    // The when covers every status, so adding one means adding a branch here.
    val (text, color) = when (status) {
        TxStatus.CONFIRMED -> "confirmed" to honeGreen
        TxStatus.PENDING -> "pending" to honeAmber
        TxStatus.FAILED -> "failed" to honeRed
    }
    Text(text, color = color, style = MaterialTheme.typography.labelSmall)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ActionSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height.
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MaterialTheme.colorScheme.surface) { content() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReceiveSheet(name: String, address: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val feedback = LocalHapticFeedback.current
    // The copied flag leaves composition with the sheet, so each reopening starts from the
    // uncopied label.
    var copied by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Receive HONE", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(name, color = honeTextDim, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            QrCode(address)
            Spacer(Modifier.height(20.dp))
            // The address is copied first, then the haptic pulse confirms it, then the label
            // switches to its copied state.
            Button(
                onClick = {
                    copyToClipboard(ctx, address)
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    copied = true
                },
                shape = RoundedCornerShape(14.dp),
            ) { CopyLabel(copied) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

private fun copyToClipboard(ctx: Context, text: String) {
    // The cast assumes the clipboard service is a ClipboardManager; the clip's label names it as a
    // HONE address.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("HONE address", text))
}
