/*
 * Resolves the recipient typed into the shared text state, reads the account's balance and the
 * base fee, and returns them as a Triple in a Result; any thrown error becomes a failure.
 */
package network.hone.app.ui.screens

import androidx.compose.runtime.MutableState
import network.hone.app.data.ChainHttp
import network.hone.app.data.WalletChain

internal class ResolveRecipientAndBalance(
    private val account: String,
    private val toState: MutableState<String>,
) {
    suspend operator fun invoke(): Result<Triple<String, Long, Long>> = runCatching {
        val to = WalletChain.resolveRecipient(toState.value).getOrThrow()
        val bal = ChainHttp.balanceHunits(account)
            ?: error("could not read balance")
        Triple(to, bal.toLong(), WalletChain.baseFee())
    }
}
