package network.hone.app.data

import android.content.Context
import java.io.File
import java.security.SecureRandom
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.Vault
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account's agent key: its status on chain, the set/revoke submissions (signed by the active
 * key), and an agent key made on this phone, sealed with the [Vault].
 */
object AgentKey {
    private const val LABEL = "hone.agent.key"

    /** [gateActive] is false until the chain has agent keys turned on. Null fields: the chain
     *  doesn't report them. */
    data class Status(
        val gateActive: Boolean,
        val pubkey: String?,
        val cap: Long?,
        val staked: Long?,
        val stakes: List<WalletChain.Stake>?,
    )

    /** Null when no node answers. */
    fun fetchStatus(account: String): Status? {
        val (code, body) = ChainHttp.getWithCode("/api/agent/$account") ?: return null
        if (code == 404 || body == null) return Status(false, null, null, null, null)
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return null
        fun long(k: String) = if (j.has(k) && !j.isNull(k)) j.optLong(k) else null
        val arr: JSONArray? = j.optJSONArray("stakes")
        return Status(
            gateActive = j.optBoolean("gate_active", false),
            pubkey = j.optString("pubkey").takeIf { it.isNotEmpty() && it != "null" },
            cap = long("stake_cap"),
            staked = long("staked"),
            stakes = arr?.let { a ->
                (0 until a.length()).map {
                    val o = a.getJSONObject(it)
                    WalletChain.Stake(o.optString("node"), o.optString("role"), o.optString("staker"), o.optLong("amount"))
                }
            },
        )
    }

    fun submitSet(account: String, agentPub: String, stakeCap: Long, nonce: Long, epoch: Long, sig: String): WalletChain.Submit =
        WalletChain.submit("/api/agent/set", JSONObject()
            .put("account", account).put("agent_pubkey", agentPub).put("stake_cap", stakeCap)
            .put("epoch", epoch).put("nonce", nonce).put("signed_by", account).put("signature", sig))

    fun submitRevoke(account: String, nonce: Long, epoch: Long, sig: String): WalletChain.Submit =
        WalletChain.submit("/api/agent/revoke", JSONObject()
            .put("account", account).put("epoch", epoch).put("nonce", nonce)
            .put("signed_by", account).put("signature", sig))

    fun validPub(s: String): Boolean = s.matches(Regex("[0-9a-f]{64}"))

    private fun file(ctx: Context) = File(ctx.filesDir, "hone-node/agent_key.bin")

    /** Public key of the agent key made on this phone, or null. */
    fun phonePub(ctx: Context): String? = file(ctx).takeIf { it.exists() }
        ?.let { Vault.open(LABEL, it.readBytes()) }
        ?.let { seed -> Canonical.hex(Canonical.pubOf(seed)).also { seed.fill(0) } }

    fun generateOnPhone(ctx: Context): String? = runCatching {
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        file(ctx).parentFile?.mkdirs()
        file(ctx).writeBytes(Vault.seal(LABEL, seed))
        Canonical.hex(Canonical.pubOf(seed)).also { seed.fill(0) }
    }.getOrNull()

    fun removePhoneKey(ctx: Context) {
        file(ctx).delete()
    }
}
