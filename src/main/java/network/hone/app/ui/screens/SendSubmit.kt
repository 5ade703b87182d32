/*
 * Prepares the review step of a send. Recipient, balance and fee are looked up on the IO
 * dispatcher, and a failure is written to the error state. On success it builds a Plan of display
 * rows, an optional warning, a signing-message builder and a submit callback, then switches the
 * step state to Review. The callbacks capture the resolved recipient and amount.
 */
package network.hone.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.data.CanonicalMessage
import network.hone.app.data.VaultPrompt
import network.hone.app.data.WalletChain

internal class SendSubmit(
    private val account: String,
    private val toState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val amt: Long,
    private val memoState: MutableState<String>,
    private val stepState: MutableState<Step>,
) {
    suspend operator fun invoke() {
        val lookup = withContext(Dispatchers.IO) { ResolveRecipientAndBalance(account, toState)() }
        // Cleared on both success and failure.
        busyState.value = false
        lookup.onFailure { errState.value = it.message }
        val (to, bal, fee) = lookup.getOrNull() ?: return
        // For example, with a balance of 100, an amount of 90 and a fee of 5, 5 remains. An amount
        // of 98 gives -3, so the row shows a dash and a warning appears.
        val remain = bal - amt - fee
        val entered = toState.value.removePrefix("@").lowercase()
        val canAfford = remain >= 0
        // The entered name is shown beside the resolved account only when they differ after
        // dropping a leading @ and lowercasing.
        val whoToLabel = "@" + to + (if (to != entered) " (name \"$entered\")" else "")
        val details: List<Pair<String, String>> = listOfNotNull(
            "To" to whoToLabel,
            "Amount" to WalletChain.fmt(amt),
            "Fee" to WalletChain.fmt(fee),
            "Balance after" to (if (canAfford) WalletChain.fmt(remain) else "-"),
            memoState.value.takeIf { it.isNotBlank() }?.let { "Note" to it },
        )
        // The self-send warning takes precedence over the balance warning.
        val warning = { if (to == account) { "You can't send to yourself" } else if (!canAfford) { "Not enough balance (${WalletChain.fmt(bal)})" } else { null } }()
        val sign: (nonce: Long, chainId: String) -> String = { nonce, chainId -> CanonicalMessage.transfer(chainId, account, to, amt, "HONE", nonce) }
        val submit: (nonce: Long, epoch: Long, sig: String) -> WalletChain.Submit = { nonce, epoch, sig -> this.submit(account, to, amt, memoState, nonce, epoch, sig) }
        stepState.value = Step.Review(Plan("Send ${WalletChain.fmt(amt)}", details, warning, sign, submit,
            confirm = VaultPrompt.Confirm("Send HONE", amt, "@$to", listOf("Fee" to WalletChain.fmt(fee)))
        ))
    }
    // The memo is read when submitting; the second numeric argument is not passed on.
    private fun submit(account: String, to: String, amt: Long, memo: MutableState<String>, n: Long, epoch: Long, sig: String): WalletChain.Submit =
        WalletChain.submitTransfer(account, to, amt, memo.value.takeIf { it.isNotBlank() }, n, sig)
}
