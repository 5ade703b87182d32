/*
 * Each builder puts a fixed type tag and the chain id beside the fields that AgentKey.submitSet or
 * submitRevoke later posts, and returns Canonical.encode of that map.
 */
package network.hone.app.data

import network.hone.app.telemetry.Canonical

/** The texts the active key signs to set or revoke the account's agent key. */
object AgentKeyMessage {
    /**
     * Pass the same account, agent key, stake cap, epoch and nonce to AgentKey.submitSet, whose
     * body repeats them beside the signature.
     */
    fun set(chainId: String, account: String, agentPub: String, stakeCap: Long, nonce: Long, epoch: Long): String =
        Canonical.encode(mapOf(
            "type" to "SET_AGENT_KEY", "chain_id" to chainId, "account" to account,
            "agent_pubkey" to agentPub, "stake_cap" to stakeCap, "epoch" to epoch, "nonce" to nonce,
        ))

    fun revoke(chainId: String, account: String, nonce: Long, epoch: Long): String =
        Canonical.encode(mapOf(
            "type" to "REVOKE_AGENT_KEY", "chain_id" to chainId, "account" to account,
            "epoch" to epoch, "nonce" to nonce,
        ))
}
