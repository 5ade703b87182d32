/*
 * Two Compose screens manage an account's agent key: one sets or revokes it, and the other shows
 * the key's stake against its cap and offers revocation. Both load the chain status through
 * rememberAgentStatus, which is keyed on a refresh counter. Each screen bumps that counter when a
 * Flow step reports "committed", so the status is fetched again after a transaction lands. Setting
 * and revoking each build a Plan (display rows, a confirm prompt, a signAt message builder and a
 * submit call) and hand it to Flow as a Review step. Flow is shown only when the sending key is
 * stored, and the status' gate flag enables the buttons.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.data.ActiveKeyVault
import network.hone.app.data.AgentKey
import network.hone.app.data.AgentKeyMessage
import network.hone.app.data.Plain
import network.hone.app.data.VaultPrompt
import network.hone.app.data.WalletChain
import network.hone.app.ui.theme.HoneMono
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

// AgentKeyScreen: the agent key for @acct. The agent acts as @acct itself,
// only for @acct. The agent key is made in this phone's keystore or is
// pasted by the user.
//
// Every sign is gated on the status' gateActive: gate mode shows
// "available after network upgrade" and blocks signing.
private const val UPGRADE = "Available after network upgrade"

/**
 * Returns null until the first fetch finishes. The effect restarts whenever acct or refresh
 * changes, so incrementing refresh is the way to reload. The previous status stays shown during a
 * reload because st is not cleared first. The network call runs on Dispatchers.IO so it does not
 * block the composition, and the effect is cancelled if the composable leaves before the call
 * completes.
 */
@Composable
private fun rememberAgentStatus(acct: String, refresh: Int): AgentKey.Status? {
    var st by remember { mutableStateOf<AgentKey.Status?>(null) }
    LaunchedEffect(acct, refresh) {
        st = withContext(Dispatchers.IO) { AgentKey.fetchStatus(acct) }
    }
    return st
}

/**
 * Builds the revoke Plan that both screens use. In the rows the key shows as its first 16
 * characters plus an ellipsis, or "-" when no key is known, and in the confirm prompt it shows as
 * 12 characters. signAt binds chain id, account, nonce and seq into the revoke message, and submit
 * sends the account with a nonce, seq and signature, so the nonce and seq given to both must match
 * for the signature to cover the request.
 */
private fun revokePlan(acct: String, pubkey: String?): Plan = Plan(
    title = "Revoke agent key",
    rows =
        listOf(
            "Action" to "Revoke agent key (REVOKE_AGENT_KEY)",
            "Account" to "@$acct",
            "Agent key" to (pubkey?.take(16)?.plus("…") ?: "-"),
        ),
    warning = null,
    confirm =
        VaultPrompt.Confirm(
            "Revoke agent key (REVOKE_AGENT_KEY)",
            null,
            "@$acct agent key ${pubkey?.take(12) ?: ""}…".trim(),
        ),
    submit = { nonce, seq, sig ->
        AgentKey.submitRevoke(acct, nonce, seq, sig)
    },
    signAt = { nonce, chainId, seq ->
        AgentKeyMessage.revoke(chainId, acct, nonce, seq)
    },
)

/**
 * The title takes all leftover width through weight(1f), which pushes the Back button to the right
 * edge.
 */
@Composable
private fun Header(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        TextButton(onClick = onBack) {
            Text(
                "Back",
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * There are three cases: no status yet shows a neutral "Asking" note in the dim colour, an active
 * gate shows nothing, and an inactive gate shows the upgrade notice in the error colour.
 */
@Composable
private fun GateNote(status: AgentKey.Status?) {
    val text = when {
        status == null -> "Asking the network…"
        status.gateActive -> null
        else -> "Available after network upgrade. Signing is turned off until the chain reports agent keys active."
    }
    if (text != null) {
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = if (status == null) honeTextDim else MaterialTheme.colorScheme.error,
        )
    }
}

/** Add agent key: needs a sending key, then a phone-born or pasted agent
 *  key, then the standard Flow. */
@Composable
fun AgentKeyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // witnessAccount is read once and kept for as long as this screen stays in composition.
    val acct = remember { witnessAccount(context) }
    // Incremented after a committed transaction, so rememberAgentStatus fetches again and the
    // on-chain key shown below updates.
    var refresh by remember { mutableIntStateOf(0) }
    val status = rememberAgentStatus(acct, refresh)

    var available by remember { mutableIntStateOf(0) } // bump to recheck the active key
    // ActiveKeyVault.has is re-read only when available changes, so a key added through
    // ActiveKeyCard shows up only because that card's callback bumps the counter.
    val hasKey = remember(available) { ActiveKeyVault.has(context) }

    var phoneMode by remember { mutableStateOf(true) }
    // Read from the phone once; after that it changes only through the make and remove buttons,
    // which write this state directly.
    var phonePub by remember { mutableStateOf(AgentKey.phonePub(context)) }
    // Trimmed and lowercased on every edit, so validation and the submitted key both see the same
    // normalized text.
    var pasted by remember { mutableStateOf("") }
    var step by remember { mutableStateOf<Step>(Step.Form) }
    // False while the status is still loading as well as when the chain reports the gate inactive,
    // so nothing can be signed before the first fetch answers.
    val gateOpen = status?.gateActive == true

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header("Add agent key", onBack)

        Text(AgentKeyText.scope(acct), fontWeight = FontWeight.Medium)
        // The cap is 1_000_000_000_000 hunits, shown once through WalletChain.fmt and once as the
        // raw count grouped by "%,d", for example 1,000,000,000,000 in an English locale.
        Text(
            "Stake cap: ${WalletChain.fmt(1_000_000_000_000L)} (${"%,d".format(1_000_000_000_000L)} hunits). " +
                "The agent acts as @$acct itself, only for @$acct.",
            style = MaterialTheme.typography.labelSmall,
            color = honeTextDim,
        )
        GateNote(status)
        // Only the first 16 characters of the on-chain key are shown, and the line is absent while
        // no key is set.
        status?.pubkey?.let { current ->
            Text(
                "Current agent key on chain: ${current.take(16)}…",
                style = MaterialTheme.typography.labelSmall,
                color = honeTextDim,
                fontFamily = HoneMono,
            )
        }

        // Without a sending key the screen stops here. The card lets the user add one, and its
        // callback bumps available so hasKey is re-read and the Flow below appears.
        if (!hasKey) {
            Text(
                "Setting the agent key needs your sending key first.",
                color = honeTextDim,
            )
            ActiveKeyCard(acct) { available++ }
            return@Column
        }

        // Inside the form, agentPub comes from phonePub in phone mode, or from pasted only when
        // AgentKey.validPub accepts it. Set is enabled only with the gate open and a key present,
        // which is what makes the non-null assertion in its onClick hold. The review Plan uses the
        // same 1_000_000_000_000 hunit cap in its rows, confirm prompt, signed message and submit
        // call. It warns when the chosen key already equals the on-chain key. Revoke is enabled
        // only with the gate open and a key on chain.
        Flow(
            account = acct,
            title = "Set agent key",
            step = step,
            setStep = {
                step = it
                if (it is Step.Status && it.status == "committed") refresh++
            },
            compact = true,
            form = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Switching modes keeps both the phone key and the pasted text, so toggling
                    // back restores the earlier input.
                    FilterChip(
                        selected = phoneMode,
                        onClick = { phoneMode = true },
                        label = { Text("This phone") },
                    )
                    FilterChip(
                        selected = !phoneMode,
                        onClick = { phoneMode = false },
                        label = { Text("Paste a key") },
                    )
                }
                if (phoneMode) {
                    val pub = phonePub
                    if (pub == null) {
                        // generateOnPhone makes the key and returns its public half, which
                        // replaces phonePub and switches this branch to the key display.
                        OutlinedButton(
                            onClick = { phonePub = AgentKey.generateOnPhone(context) },
                        ) { Text("Make a key on this phone") }
                    } else {
                        Text(
                            "Agent public key (private half stays in this phone's keystore):",
                            style = MaterialTheme.typography.labelSmall,
                            color = honeTextDim,
                        )
                        // Shown in full here; the plan rows and the confirm prompt shorten it to
                        // 16 and 12 characters.
                        Text(pub, style = MaterialTheme.typography.labelSmall, fontFamily = HoneMono)
                        // Drop the phone agent key and start over.
                        TextButton(
                            onClick = {
                                AgentKey.removePhoneKey(context)
                                phonePub = null
                            },
                        ) { Text("Remove this key") }
                    }
                } else {
                    // isError stays off for an empty field, so a blank input is not flagged. An
                    // invalid key keeps the Set button disabled because agentPub is then null.
                    OutlinedTextField(
                        value = pasted,
                        onValueChange = { pasted = it.trim().lowercase() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Agent public key") },
                        supportingText = { Text("The agent's public key, in hex") },
                        isError = pasted.isNotEmpty() && !AgentKey.validPub(pasted),
                        singleLine = true,
                    )
                }
                val agentPub = if (phoneMode) phonePub else pasted.takeIf(AgentKey::validPub)
                val canSubmit = gateOpen && agentPub != null
                Button(
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    onClick = {
                        val pub = agentPub!!
                        step = Step.Review(
                            Plan(
                                title = "Set agent key",
                                rows =
                                    listOf(
                                        "Action" to "Set agent key (SET_AGENT_KEY)",
                                        "Account" to "@$acct",
                                        "Agent key" to "${pub.take(16)}…",
                                        "Stake cap" to WalletChain.fmt(1_000_000_000_000L),
                                        "Moves HONE" to "No",
                                    ),
                                warning =
                                    if (status?.pubkey == pub) "This key is already the agent key" else null,
                                confirm =
                                    VaultPrompt.Confirm(
                                        "Set agent key (SET_AGENT_KEY)",
                                        null,
                                        "@$acct agent key ${pub.take(12)}…",
                                        listOf("Stake cap" to WalletChain.fmt(1_000_000_000_000L)),
                                    ),
                                submit = { nonce, seq, sig ->
                                    AgentKey.submitSet(acct, pub, 1_000_000_000_000L, nonce, seq, sig)
                                },
                                signAt = { nonce, chainId, seq ->
                                    AgentKeyMessage.set(
                                        chainId,
                                        acct,
                                        pub,
                                        1_000_000_000_000L,
                                        nonce,
                                        seq,
                                    )
                                },
                            ),
                        )
                    },
                ) { Text("Set agent key") }
                val revocable = gateOpen && status?.pubkey != null
                OutlinedButton(
                    enabled = revocable,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { step = Step.Review(revokePlan(acct, status?.pubkey)) },
                ) { Text("Revoke agent key") }
            },
        )
    }
}

/** Agent wallet: gauge (staked / cap), remaining room, stake-by-seat list
 *  (seats and amounts only), revocation. */
@Composable
fun AgentWalletScreen(onBack: () -> Unit, onAddAgent: () -> Unit) {
    val context = LocalContext.current
    val acct = remember { witnessAccount(context) }
    var refresh by remember { mutableIntStateOf(0) }
    // Uses the same loading and refresh scheme as the add screen. A committed revoke bumps
    // refresh, and the refetched status then takes the no-key branch below.
    val status = rememberAgentStatus(acct, refresh)
    var step by remember { mutableStateOf<Step>(Step.Form) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header("Agent wallet", onBack)

        Text(
            AgentKeyText.scope(acct),
            style = MaterialTheme.typography.labelSmall,
            color = honeTextDim,
        )
        GateNote(status)

        // Nothing more is drawn until the first status arrives; GateNote above already shows the
        // waiting note.
        if (status == null) return@Column
        val pub = status.pubkey
        // With no key on chain the screen offers only navigation to add one, and the wording
        // depends on whether the gate is active.
        if (pub == null) {
            Text(
                if (status.gateActive) {
                    "No agent key is set for @$acct."
                } else {
                    "No agent key yet."
                },
                color = honeTextDim,
            )
            OutlinedButton(onClick = onAddAgent) { Text("Add an agent key") }
            return@Column
        }
        // A missing cap falls back to the same 1_000_000_000_000 hunit cap used when setting the
        // key, and a missing staked value counts as zero.
        val cap = status.cap ?: 1_000_000_000_000L
        val staked = status.staked ?: 0L
        // The "made on this phone" tag appears only when the chain key equals the public key
        // stored on this phone. Here phonePub is read again on each recomposition, not remembered.
        Text(
            "Agent key ${pub.take(16)}…" +
                if (pub == AgentKey.phonePub(context)) " · made on this phone" else "",
            style = MaterialTheme.typography.labelSmall,
            fontFamily = HoneMono,
        )
        Text(
            "Staked ${WalletChain.fmt(staked)} of ${WalletChain.fmt(cap)}",
            fontWeight = FontWeight.SemiBold,
        )
        // The bar shows the fraction of the cap in use, clamped to 0..1. For example,
        // 250_000_000_000 staked of a 1_000_000_000_000 cap gives 0.25, and any stake above the
        // cap fills the bar.
        LinearProgressIndicator(
            progress = { (staked.toDouble() / cap).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Clamped at zero, so 1_200_000_000_000 staked against a 1_000_000_000_000 cap shows zero
        // room rather than a negative amount.
        Text(
            "Room left: ${WalletChain.fmt((cap - staked).coerceAtLeast(0L))}",
            style = MaterialTheme.typography.labelSmall,
            color = honeTextDim,
        )

        Text("Seats", fontWeight = FontWeight.SemiBold)
        val stakes = status.stakes
        // Null and empty are told apart: null means the status carries no per-seat list, and empty
        // means the list came back with no entries.
        if (stakes == null) {
            Text(
                "The network does not list the agent's stakes per seat yet.",
                style = MaterialTheme.typography.labelSmall,
                color = honeTextFaint,
            )
        } else if (stakes.isEmpty()) {
            Text(
                "Nothing staked by the agent.",
                style = MaterialTheme.typography.labelSmall,
                color = honeTextFaint,
            )
        } else {
            // Each row shows the @node on the left, taking the spare width, and the role name with
            // the formatted amount on the right.
            for (s in stakes) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "@${s.node}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = HoneMono,
                    )
                    Text(
                        "${Plain.role(s.role)} · ${WalletChain.fmt(s.amount)}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        HorizontalDivider()
        // Checked on every recomposition without remember; when no sending key is stored, the
        // revoke Flow is left out entirely.
        if (!ActiveKeyVault.has(context)) {
            Text(
                "Revoking needs your sending key on this phone (Account keys).",
                style = MaterialTheme.typography.labelSmall,
                color = honeTextDim,
            )
            return@Column
        }
        // The revoke button is enabled only while the chain reports the gate active, and it reuses
        // revokePlan with the status' current key.
        Flow(
            account = acct,
            title = "Revoke agent key",
            step = step,
            setStep = {
                step = it
                if (it is Step.Status && it.status == "committed") refresh++
            },
            compact = true,
            form = {
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = status.gateActive,
                    onClick = { step = Step.Review(revokePlan(acct, status.pubkey)) },
                ) { Text("Revoke agent key") }
                Text(
                    "Revoking stops the agent at once. Stake it placed stays where it is " +
                        "and stays yours.",
                    style = MaterialTheme.typography.labelSmall,
                    color = honeTextFaint,
                )
            },
        )
    }
}
