package network.hone.app.data

/** The wallet card: display name, account, balance and stake in hunits, and whether a node has
 *  answered for the balance yet. */
data class WalletIdentity(
    val name: String,
    val address: String,
    val balanceHunits: ULong,
    val delegatedHunits: ULong,
    val balanceKnown: Boolean,
    val activePub: String?,
)
