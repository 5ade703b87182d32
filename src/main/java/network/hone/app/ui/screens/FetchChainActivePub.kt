/*
 * Reads an account's active public key, giving null when the lookup finds nothing or throws.
 */
package network.hone.app.ui.screens

import network.hone.app.data.WalletChain

suspend fun fetchChainActivePub(account: String): String? = try {
    WalletChain.account(account)?.activePub
} catch (_: Throwable) {
    null
}
