package network.hone.app.ui.screens

import network.hone.app.data.VaultPrompt
import network.hone.app.data.WalletChain

/**
 * A prepared chain action for the Review step: the rows shown, a warning that blocks signing,
 * the message to sign (from the nonce and chain id, or with [signAt] also the node's epoch), the
 * submit call and the vault prompt's summary.
 */
class Plan(
    val title: String,
    val rows: List<Pair<String, String>>,
    val warning: String?,
    val sign: (nonce: Long, chainId: String) -> String = { _, _ -> error("this plan signs with the epoch") },
    val submit: (nonce: Long, epoch: Long, sig: String) -> WalletChain.Submit,
    val confirm: VaultPrompt.Confirm,
    val signAt: ((nonce: Long, chainId: String, epoch: Long) -> String)? = null,
)
