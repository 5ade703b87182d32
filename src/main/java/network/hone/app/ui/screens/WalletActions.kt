/*
 * Compose screens for two wallet actions: sending HONE, and backing or un-backing a node for a
 * role. SendFlow and DelegateFlow each keep their own Step state and form fields. On continue they
 * ask WalletChain for a plan and switch to Review, and Flow draws whichever step is current.
 * Confirming the review launches runPlan, which checks the account's key on chain, signs with the
 * device password through ActiveKeyVault, submits, then polls for a final status, reporting each
 * stage back through setStep. Until a key is stored, both forms show ActiveKeyCard in place of
 * their fields.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.data.ActiveKeyVault
import network.hone.app.data.Plain
import network.hone.app.data.WalletChain
import network.hone.app.ui.theme.HoneMono
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

/**
 * Unwraps the context chain until it reaches a FragmentActivity, which runPlan passes to
 * ActiveKeyVault.sign for the password prompt. Returns null when the chain ends without one, and
 * the Review button then fails straight away without signing.
 */
private fun android.content.Context.activity(): FragmentActivity? {
    var ctx: Context? = this
    // An Activity is itself a ContextWrapper, so each link is tested before it is unwrapped. The
    // loop ends at the first context that is not a wrapper.
    while (ctx is ContextWrapper) { if (ctx is FragmentActivity) return ctx; ctx = ctx.baseContext }
    return null
}

/**
 * The shared shell for every wallet action: Form → Review → Working
 * → Status, or Failed with a way back to the form. Signing only starts
 * once the Review step is confirmed.
 */
@Composable
internal fun Flow(
    account: String,
    title: String,
    step: Step,
    setStep: (Step) -> Unit,
    compact: Boolean = false,
    form: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // runPlan runs in this scope, so if Flow leaves composition the scope is cancelled and signing
    // or polling stops wherever it is.
    val scope = rememberCoroutineScope()
    // In compact mode the column adds no keyboard padding, scrolling or outer padding, and the
    // title is not drawn.
    Column(
        Modifier.fillMaxWidth()
            .then(if (compact) Modifier else Modifier.imePadding().verticalScroll(rememberScrollState()).padding(24.dp)),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (!compact) Text(title, style = MaterialTheme.typography.titleLarge)
        // Binding the step to a local val lets the is-branches smart-cast it and read each step's
        // fields.
        when (val st = step) {
            Step.Form -> form()

            is Step.Review -> {
                val p = st.plan
                Text("Check before signing", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // Each plan row is destructured as a label and value pair, with labels held to a
                // fixed 120 dp column so the values line up.
                p.rows.forEach { (k, v) ->
                    Row {
                        Text(k, modifier = Modifier.width(120.dp), color = honeTextDim)
                        Text(v, fontWeight = FontWeight.Medium)
                    }
                }
                // A non-null warning is shown in the error colour and also disables the confirm
                // button, so such a plan can be reviewed but never signed.
                p.warning?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The activity is looked up at click time. runPlan's first act switches the step
                // to Working, which removes this branch and its button.
                Button(
                    onClick = {
                        val a = ctx.activity()
                        if (a == null) { setStep(Step.Failed("No activity for the password prompt")); return@Button }
                        scope.launch { runPlan(a, account, p, setStep) }
                    },
                    enabled = p.warning == null,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Confirm with device password") }
                // Going back only resets the step. The form fields live in the caller, so earlier
                // entries are still there.
                OutlinedButton(onClick = { setStep(Step.Form) }, modifier = Modifier.fillMaxWidth()) { Text("Back") }
            }

            is Step.Working -> Row {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp)); Text(st.text)
            }

            is Step.Status -> {
                // Only "committed" and "rejected" get special colours. Any other status, including
                // "unreachable" from a failed poll, is drawn dim with its raw text as the label.
                val color = when (st.status) {
                    "committed" -> MaterialTheme.colorScheme.primary
                    "rejected" -> MaterialTheme.colorScheme.error
                    else -> honeTextDim
                }
                val label = when (st.status) {
                    "committed" -> "Done"
                    "pending" -> "Sent, waiting for the network"
                    "rejected" -> "Not accepted"
                    else -> st.status
                }
                Text(label, color = color, fontWeight = FontWeight.SemiBold)
                st.reason?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Text("Entry ${st.hash.take(16)}… · ${st.status}", color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
                if (st.status == "pending") Text("Usually within a minute.", color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
                // Only final states offer a Done button. While pending or unreachable there is no
                // way out until polling gives up and runPlan switches to Failed, which has Back.
                if (st.status == "committed" || st.status == "rejected")
                    OutlinedButton(onClick = { setStep(Step.Form) }, modifier = Modifier.fillMaxWidth()) { Text("Done") }
            }

            is Step.Failed -> {
                Text(st.reason, color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = { setStep(Step.Form) }, modifier = Modifier.fillMaxWidth()) { Text("Back") }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** nonce+1 → node info for chain_id+epoch → authenticated sign → submit → poll. */
private suspend fun runPlan(act: FragmentActivity, account: String, p: Plan, setStep: (Step) -> Unit) {
    setStep(Step.Working("Preparing…"))
    // Account and node info are fetched together off the main thread. An exception from either
    // becomes a Failed step with its message, or a fallback text when the message is null.
    val pre = withContext(Dispatchers.IO) {
        runCatching { WalletChain.account(account) to WalletChain.nodeInfo() }
    }.getOrElse { setStep(Step.Failed(it.message ?: "no HONE node reachable")); return }
    val (chainAccount, info) = pre
    // A null account means the name was not found on chain.
    if (chainAccount == null) { setStep(Step.Failed("@$account is not on chain")); return }
    // The chain's active public key must equal the one held in the vault. A mismatch stops the
    // flow before any password prompt.
    if (chainAccount.activePub != ActiveKeyVault.pub(act)) {
        setStep(Step.Failed("The stored key no longer matches @$account's active key on chain. Remove it and import the current one.")); return
    }
    // The entry uses the next nonce after the chain's, e.g. chain nonce 41 gives 42, and the same
    // value is used for both signing and submitting.
    val nonce = chainAccount.nonce + 1
    // Plans that provide signAt sign over nonce, chain id and epoch. All others sign over nonce
    // and chain id only.
    val envelope = p.signAt?.invoke(nonce, info.chainId, info.epoch)
        ?: p.sign(nonce, info.chainId)
    val sig = when (val s = ActiveKeyVault.sign(act, envelope, p.confirm)) {
        is ActiveKeyVault.Signed.Ok -> s.signatureHex
        is ActiveKeyVault.Signed.Failed -> { setStep(Step.Failed(s.reason)); return }
    }
    setStep(Step.Working("Submitting…"))
    val submit = withContext(Dispatchers.IO) {
        // With signAt, the epoch that was signed is submitted. Otherwise a fresh epoch is fetched
        // at submit time. Any exception is turned into a not-accepted Submit carrying its message.
        runCatching { p.submit(nonce, if (p.signAt != null) info.epoch else WalletChain.nodeInfo().epoch, sig) }
            .getOrElse { WalletChain.Submit(false, null, it.message) }
    }
    val hash = submit.hash
    // A result with no hash is treated as a rejection even when it is marked accepted, since
    // polling needs the hash.
    if (!submit.accepted || hash == null) {
        setStep(Step.Failed("Rejected: ${submit.error ?: "unknown error"}")); return
    }
    setStep(Step.Status(hash, "pending", null))
    // Polls at most 60 times, 3 s apart, so about 180 s. If no final status arrives, the flow ends
    // on a step with a way back to the form.
    repeat(60) {
        // The first poll comes only after the first 3 s wait.
        delay(3000)
        val (s, reason) = withContext(Dispatchers.IO) {
            // A failed poll reports "unreachable" and keeps the loop going.
            runCatching { WalletChain.status(hash) }.getOrDefault("unreachable" to null)
        }
        setStep(Step.Status(hash, s, reason))
        if (s == "committed" || s == "rejected") return
    }
    setStep(Step.Failed("No final status after about 3 minutes; entry ${hash.take(16)}… may still go through."))
}

/**
 * The Send form collects recipient, amount and an optional memo, then builds a transfer plan for
 * Flow's review step. Form fields sit outside Flow, so they survive moves between steps.
 */
@Composable
internal fun SendFlow(account: String, compact: Boolean = false) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val step = remember { mutableStateOf<Step>(Step.Form) }
    var to by remember { mutableStateOf("") }
    var honeText by remember { mutableStateOf("") }
    var memo by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // hasKey is recomputed only when this counter changes. The callback given to ActiveKeyCard
    // bumps it, so a newly stored key shows the form without leaving the screen.
    val keyTick = remember { mutableIntStateOf(0) }
    val hasKey = remember(keyTick.intValue) { ActiveKeyVault.has(ctx) }
    // Recipient and amount are trimmed on every edit and clear any error. The memo is kept as
    // typed.
    Flow(account, "Send HONE", step.value, { step.value = it }, compact, form = {
        if (!hasKey) { ActiveKeyCard(account) { keyTick.intValue++ }; return@Flow }
        OutlinedTextField(
            to,
            { to = it.trim(); error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("To") },
            singleLine = true
        )
        OutlinedTextField(
            honeText,
            { honeText = it.trim(); error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount (HONE)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        OutlinedTextField(
            memo,
            { memo = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Memo (optional)") },
            singleLine = true
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                val qty = WalletChain.parseHone(honeText)
                if (qty == null) { error = "Enter a positive amount, up to 10 decimals"; return@Button }
                busy = true
                scope.launch {
            // A bad amount is caught before any network call. busy disables the button and changes
            // its label while planTransfer runs. Any exception becomes the form error, and finally
            // clears busy on both paths.
            try {
                // An empty memo is sent as null.
                val plan = WalletChain.planTransfer(account, to, qty, memo.ifEmpty { null })
                step.value = Step.Review(plan)
            } catch (t: Throwable) {
                error = t.message ?: "failed"
            } finally {
                busy = false
            }
                }
            },
            enabled = to.isNotEmpty() && honeText.isNotEmpty() && !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) {
            Text(if (busy) "Preparing…" else "Send with device password")
        }
        Text(
            "Arrives in about a minute. The network fee is shown before you confirm.",
            color = honeTextDim,
            style = MaterialTheme.typography.labelSmall
        )
    })
}

/**
 * The Back/Undo form stakes or unstakes an amount on a node for one role, and shows who already
 * backs that node and for how much.
 */
@Composable
internal fun DelegateFlow(
    account: String,
    compact: Boolean = false,
    /** Node id to pre-fill; the account itself when null. */
    initialNode: String? = null,
    initialRole: String = "clock",
    initialUnstake: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val step = remember { mutableStateOf<Step>(Step.Form) }
    // Initial values are read only on first composition. remember has no keys, so later changes to
    // these parameters do not reset the fields.
    var node by remember { mutableStateOf(initialNode ?: account) }
    var role by remember { mutableStateOf(initialRole) }
    var honeText by remember { mutableStateOf("") }
    var unstake by remember { mutableStateOf(initialUnstake) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Live stake info: existing stakers and the current total for this node.
    var stakeInfo by remember { mutableStateOf<List<WalletChain.Stake>?>(null) }
    // The query reruns whenever node, role or step changes, which refreshes the figures after a
    // flow returns to the form. A new key cancels the fetch still in flight. Clearing to null
    // first shows "Asking the network…" while loading, and an invalid name skips the fetch so that
    // text stays. A failed fetch gives an empty list, shown as a total of 0 from 0 backers.
    LaunchedEffect(node, role, step.value) {
        stakeInfo = null
        if (WalletChain.validName(node)) {
            stakeInfo = withContext(Dispatchers.IO) {
                runCatching { WalletChain.stakes(node, role) }
                    .getOrElse { emptyList() }
            }
        }
    }
    val keyTick = remember { mutableIntStateOf(0) }
    val hasKey = remember(keyTick.intValue) { ActiveKeyVault.has(ctx) }
    Flow(account, "Back someone", step.value, { step.value = it }, compact, form = {
        if (!hasKey) { ActiveKeyCard(account) { keyTick.intValue++ }; return@Flow }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips read the one unstake flag, so exactly one is selected. The node id below
            // is trimmed and lowercased on every edit.
            FilterChip(!unstake, { unstake = false }, label = { Text("Back") })
            FilterChip(unstake, { unstake = true }, label = { Text("Undo a backing") })
        }
        OutlinedTextField(node, { node = it.trim().lowercase(); error = null },
            label = { Text("Node id") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Text("For which job", color = honeTextDim, style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chip labels come from Plain.role, and the raw role string is printed under them.
            // Further down, total adds up every stake, mine only those whose staker equals
            // account, and at most eight backers are listed. For example, stakes of 5 from the
            // account and 3 from another give total 8, yours 5.
            WalletChain.ROLES.forEach { r ->
                FilterChip(selected = role == r, onClick = { role = r }, label = { Text(Plain.role(r)) })
            }
        }
        Text("role: $role", color = honeTextFaint, fontFamily = HoneMono,
            style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(honeText, { honeText = it.trim(); error = null },
            label = { Text("Amount (HONE)") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
            singleLine = true)
        val info = stakeInfo
        val mine = info?.sumOf { if (it.staker == account) it.amount else 0L } ?: 0L
        val total = info?.sumOf { it.amount } ?: 0L
        Text(
            info?.let { s ->
                "${Plain.role(role)} @$node: ${WalletChain.fmt(total)} from ${s.size} backer(s) · yours ${WalletChain.fmt(mine)}"
            } ?: "Asking the network…",
            color = honeTextDim, style = MaterialTheme.typography.labelSmall)
        info?.take(8)?.forEach { s ->
            Text(
                "  @${s.staker} · ${WalletChain.fmt(s.amount)}",
                color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                val qty = WalletChain.parseHone(honeText)
                if (qty == null) { error = "Enter a positive amount, up to 10 decimals"; return@Button }
                if (!WalletChain.validName(node)) { error = "Not a valid node id"; return@Button }
                busy = true
                scope.launch {
                    // Amount and node id are validated before any network call. The unstake flag
                    // picks which plan is built, with the same error and busy handling as Send.
                    try {
                        val plan = if (unstake) WalletChain.planUnstake(account, node, qty, role)
                                   else WalletChain.planStake(account, node, qty, role)
                        // Changing the step also reruns the stake query above.
                        step.value = Step.Review(plan)
                    } catch (t: Throwable) {
                        error = t.message ?: "failed"
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = honeText.isNotEmpty() && node.isNotEmpty() && !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) { Text(if (busy) "Preparing…" else "Continue") }
        Text(
            "Backing lends your HONE to someone's device so it can do its job and earn. It stays yours; take it back any time.",
            color = honeTextDim, style = MaterialTheme.typography.labelSmall)
    })
}
