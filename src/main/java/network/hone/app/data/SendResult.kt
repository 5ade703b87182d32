package network.hone.app.data

/**
 * A transfer that was submitted, or the refusal. The sealed `when` is exhaustive,
 * so the two outcomes always render distinctly.
 */
sealed interface SendResult {
    data class Submitted(
        val tx: Tx
    ) : SendResult

    /**
     * Holds the refusal text shown in place of a transaction.
     */
    data class Rejected(
        val reason: String
    ) : SendResult
}
