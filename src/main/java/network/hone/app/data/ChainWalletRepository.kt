package network.hone.app.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The live wallet: it reads the witness account's balance, stake and
 * history through [ChainHttp] every 30 seconds. It cannot sign yet: the
 * owner's keys aren't on this device, so send() says so.
 */
class ChainWalletRepository(context: Context) : WalletRepository {

    /**
     * A missing or unreadable file yields an empty account, which shows "(no account)" and starts
     * no polling.
     */
    private val account: String = runCatching {
        File(context.filesDir, "hone-node/witness_account").readText().trim()
    }.getOrDefault("")

    private val _identity = MutableStateFlow(
        WalletIdentity(if (account.isEmpty()) "(no account)" else "@$account", account, 0u, 0u, false, null)
    )
    override val identity: StateFlow<WalletIdentity> = _identity.asStateFlow()

    private val _history = MutableStateFlow<List<Tx>>(emptyList())
    override val history: StateFlow<List<Tx>> = _history.asStateFlow()

    init {
        if (account.isNotEmpty()) {
            // Polling runs only when an account was read. It refreshes at once and then every 30
            // seconds on the IO dispatcher, since each refresh makes network calls.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                while (true) {
                    refresh()
                    delay(30_000)
                }
            }
        }
    }

    private fun refresh() {
        val bal = ChainHttp.balanceHunits(account)
        val staked = ChainHttp.stakedHunits(account)
        // Balance alone decides reachability. Without it nothing is updated, not even a stake that
        // did come back.
        if (bal == null) {
            Log.w("ChainWallet", "no node reachable for $account")
            return
        }
        // A missing stake keeps the last known figure rather than dropping it to zero.
        _identity.value = _identity.value.copy(
            balanceHunits = bal,
            delegatedHunits = staked ?: _identity.value.delegatedHunits,
            balanceKnown = true,
        )
        // Keep the previous history when the node returns none.
        ChainHttp.history(account)?.let { _history.value = it }
    }

    override fun isValidRecipient(recipient: String): Boolean {
        // One leading @ is removed after trimming, so "@alice" and " alice " both pass. The rest
        // must be 1 to 64 letters, digits, '-', '_' or '.'.
        val id = recipient.trim().removePrefix("@")
        return id.length in 1..64 && id.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
    }

    override suspend fun send(recipient: String, amountHone: Double, memo: String): SendResult =
        // Say so plainly rather than fake a send.
        SendResult.Rejected("Sending from the phone is not wired yet — the owner's keys are not on this device")
}
