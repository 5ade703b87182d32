package network.hone.app.data

/** One wallet history row. Amounts are hunits (10^10 per HONE). */
data class Tx(
    val id: String,
    val direction: TxDirection,
    val counterparty: String,
    val amountHunits: ULong,
    val epoch: ULong,
    val status: TxStatus,
    val memo: String?,
)
