/*
 * Each builder maps one chain entry's fields, plus its type tag and chain id, into
 * Canonical.encode; the caller signs the returned string.
 */
package network.hone.app.data

import network.hone.app.telemetry.Canonical

/** The exact texts the active key signs for chain entries: canonical JSON, sorted keys. */
object CanonicalMessage {
    fun transfer(chainId: String, from: String, to: String, amount: Long, token: String, nonce: Long): String =
        Canonical.encode(mapOf(
            "type" to "TRANSFER", "chain_id" to chainId, "from" to from, "to" to to,
            "amount" to amount, "token" to token, "nonce" to nonce,
        ))

    /**
     * The unstake flag only switches the type tag between ROLE_UNSTAKE and ROLE_STAKE; every other
     * field is the same in both texts.
     */
    fun roleStake(unstake: Boolean, chainId: String, node: String, role: String, staker: String,
                  amount: Long, epoch: Long, nonce: Long): String =
        Canonical.encode(mapOf(
            "type" to if (unstake) "ROLE_UNSTAKE" else "ROLE_STAKE", "chain_id" to chainId,
            "node" to node, "role" to role, "staker" to staker, "amount" to amount,
            "epoch" to epoch, "nonce" to nonce,
        ))
}
