/*
 * Shows the three network jobs as cards, each marked on or off from this account's positions on
 * chain, and opens a bottom sheet that takes or stops a job. The account id is read once from a
 * file in app storage. If that file is missing or unreadable, the id is empty: no positions load
 * and every job button is disabled. Positions are fetched on the IO dispatcher. Dismissing the
 * sheet bumps a counter that the fetch is keyed on, so the cards reload after each take or stop.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import network.hone.app.data.HoneChain
import network.hone.app.data.Plain
import network.hone.app.ui.theme.HoneGreen
import network.hone.app.ui.theme.HoneInkDim
import network.hone.app.ui.theme.HoneOutline
import network.hone.app.ui.theme.HoneSurface
import network.hone.app.ui.theme.HoneText
import network.hone.app.ui.theme.HoneTextFaint

// "Help run the network": each job (clock, decide, sensor) can be taken or stopped by
// setting HONE aside; the take/stop flow itself lives in DelegateFlow.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RolesScreen(onBack: () -> Unit, onClose: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    // A read failure becomes an empty string through runCatching, and trim drops any trailing
    // newline in the file.
    val acct = remember { runCatching { File(ctx.filesDir, "hone-node/witness_account").readText().trim() }.getOrDefault("") }
    // Null means not loaded, and the cards then show an ellipsis. It also becomes null again if
    // the positions lookup itself returns null.
    var mine by remember { mutableStateOf<List<HoneChain.Position>?>(null) }
    // The first value is the role, and the second is true when the sheet should stop the job
    // rather than take it.
    var sheet by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // role, stop
    var refresh by remember { mutableIntStateOf(0) }
    // Keyed on both acct and refresh, so incrementing refresh reruns the fetch. Only positions
    // whose node passes isMine for this account are kept.
    LaunchedEffect(acct, refresh) { if (acct.isNotEmpty()) mine = withContext(Dispatchers.IO) { HoneChain.positions(acct)?.filter { HoneChain.isMine(acct, it.node) } } }
    val roles = listOf(
        Triple("clock", "Keeps the network's clock honest by agreeing on time with other timekeepers.", "a device that stays plugged in and online, and HONE set aside."),
        Triple("decide", "Votes on whether a find is real before anyone is paid for it.", "HONE set aside for each device that votes."),
        Triple("sensor", "Lets your listeners and sensors earn at the full rate.", "HONE set aside on your sensor devices; it can grow from your earnings."),
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { HoneTitle("Help run the network", modifier = Modifier.weight(1f)); TextButton(onClick = onBack) { HoneAction("Back", null, HoneInkDim) } }
        Dim("Set HONE aside for a job and your device does it. Jobs earn a share of rewards. Dishonest work can cost part of what you set aside.")
        roles.forEach { (role, what, needs) ->
            val held = mine?.filter { it.role == role }
            // A role counts as on only when at least one kept position has that role. Both null
            // and empty count as off.
            val delegated = !held.isNullOrEmpty()
            HoneBox(color = if (delegated) HoneGreen else HoneOutline) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Plain.role(role), color = HoneText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The status has three states: an ellipsis before loading, then ON or OFF.
                    Text(if (mine == null) "…" else if (delegated) "ON" else "OFF", color = if (delegated) HoneGreen else HoneTextFaint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Tech(if (role == "clock") "clock / witness seat" else if (role == "decide") "decide jury · seat" else "sensor stake")
                Dim(what); Text("Needs: $needs", color = HoneText, fontSize = 13.sp)
                if (delegated) {
                    // held is non-null here because delegated requires it. A node containing '@'
                    // is shown as "device" plus the first six characters after the '@', so
                    // "x@abcdef99" becomes "device abcdef". Any other node is shown with a leading
                    // '@'.
                    Dim("Set aside: " + held!!.joinToString(" · ") { "${Plain.hone(it.amount)} on ${if (it.node.contains('@')) "device " + it.node.substringAfter('@').take(6) else "@" + it.node}" })
                    LineButton("Stop this job", modifier = Modifier.fillMaxWidth(), enabled = acct.isNotEmpty()) { sheet = role to true }
                } else InkButton("Take this job", enabled = acct.isNotEmpty()) { sheet = role to false }
            }
        }
        // The Close button appears only when the caller supplies onClose.
        if (onClose != null) TextButton(onClick = onClose) { HoneAction("Close", null, HoneInkDim) }
    }
    // Dismissing clears the sheet and increments refresh, which reloads the positions.
    sheet?.let { (role, stop) ->
        ModalBottomSheet(onDismissRequest = { sheet = null; refresh++ }, containerColor = HoneSurface) {
            // Subject name = the node holding this role, otherwise my own account.
            val subj = mine?.firstOrNull { it.role == role }?.node ?: acct
            // initialUnstake carries the stop flag chosen on the card, so the flow opens in stop
            // mode for a held job.
            DelegateFlow(account = acct, initialNode = subj, initialRole = role, initialUnstake = stop)
        }
    }
}
