package network.hone.app.data

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.ui.screens.Plan
import network.hone.app.ui.screens.SendSubmit
import network.hone.app.ui.screens.Step
import org.json.JSONArray
import org.json.JSONObject

/** HONE chain toolkit: parsing / validation and submit-body assembly atop
 *  [ChainHttp] transport. */
object WalletChain {
    // HONE amounts are integer hunits: 1 HONE = 10^10 hunits.
    const val HUNITS_PER_HONE = 10_000_000_000L
    const val TOKEN = "HONE"
    const val WEIGHT_TRANSFER = 1L
    const val WEIGHT_ROLE_STAKE = 3L
    val ROLES = listOf("clock", "storage", "service", "verifier",
        "sensor", "miner", "mempool", "decide")
    /**
     * A name is 1 to 64 characters starting with a letter or digit, optionally followed by "@" and
     * 64 hex digits.
     */
    @Suppress("RegExpSimplifiable")
    private val NAME = Regex("[a-z0-9][a-z0-9._-]{0,63}(@[0-9a-f]{64})?")

    fun validName(s: String) = NAME.matches(s)

    data class Account(val name: String, val nonce: Long, val activePub: String?)
    data class Submit(val accepted: Boolean, val hash: String?, val error: String?)
    data class Stake(val node: String, val role: String, val staker: String, val amount: Long)
    data class NodeInfo(val chainId: String, val epoch: Long)

    /** null = not found; throws if no node reachable. */
    fun account(name: String): Account? {
        val (code, body) = ChainHttp.getWithCode("/api/account/$name")
            ?: error("no HONE node reachable")
        // A 404 or empty body means not found. Only an unreachable node throws.
        if (code == 404 || body == null) return null
        val j = JSONObject(body)
        // Missing "keys" or an empty active key: treat as no key.
        val active = j.optJSONObject("keys")?.optString("active")?.takeIf { it.isNotEmpty() }
        // A missing nonce is taken as 0.
        return Account(j.getString("account"), j.optLong("nonce", 0), active)
    }

    fun nodeInfo(): NodeInfo {
        val j = JSONObject(ChainHttp.get("/api/node/info") ?: error("no HONE node reachable"))
        return NodeInfo(j.optString("chain_id", "hone"), j.getLong("epoch"))
    }

    /** Current base fee (hunits); falls back to 0.001 HONE when the estimate
     *  cannot be fetched or parsed. */
    fun baseFee(): Long = runCatching {
        // The !! turns an unreachable node into an exception, so the 10_000_000 hunit default
        // applies.
        JSONObject(ChainHttp.get("/api/chain/fee-estimate")!!).getLong("base_fee")
    }.getOrDefault(HUNITS_PER_HONE / 1000)

    /** Accepts an account id or a name; a name is resolved to the account it
     *  points to. */
    fun resolveRecipient(input: String): Result<String> = runCatching {
        // The input is lowercased before validation because the name pattern only allows
        // lowercase.
        var to = input.trim().removePrefix("@").lowercase()
        require(validName(to)) { "Not a valid account or name" }
        // An existing account id wins. Name resolution runs only when no account has this id.
        if (account(to) == null) {
            val j = ChainHttp.getWithCode("/api/resolve/name/$to")?.second
                ?.let { JSONObject(it) }
                ?: error("No account or name \"$to\" on chain")
            // Treat JSON null as null so the error below fires.
            val acct = j.optString("account").takeIf { it.isNotEmpty() && it != "null" }
                ?: error("No account or name \"$to\" on chain")
            // The resolved target must itself exist, or the transfer would go to a missing
            // account.
            require(account(acct) != null) { "\"$to\" points to $acct, which does not exist" }
            to = acct
        }
        to
    }

    /** Submits a signed transfer; a blank memo is left out of the body. */
    fun submitTransfer(from: String, to: String, amount: Long, memo: String?,
                       nonce: Long, sig: String): Submit =
        submit("/api/transfer", JSONObject()
            .put("from", from).put("to", to).put("amount", amount).put("token", TOKEN)
            .put("signed_by", from).put("nonce", nonce).put("signature", sig)
            .also { if (!memo.isNullOrBlank()) it.put("memo", memo) })

    /** Stake and unstake share one body and differ only in the endpoint. */
    fun submitRoleStake(unstake: Boolean, node: String, role: String, staker: String,
                        amount: Long, epoch: Long, nonce: Long, sig: String): Submit =
        submit(if (unstake) "/api/node/role/unstake" else "/api/node/role/stake",
            JSONObject().put("node", node).put("role", role).put("staker", staker)
                .put("amount", amount).put("epoch", epoch).put("nonce", nonce)
                .put("signed_by", staker).put("signature", sig))

    internal fun submit(path: String, body: JSONObject): Submit {
        val (code, text) = ChainHttp.postJson(path, body.toString())
            ?: return Submit(false, null, "no HONE node reachable")
        // A missing or non-JSON body is reported as a rejection carrying only the HTTP status.
        val j = runCatching { JSONObject(text!!) }.getOrNull()
            ?: return Submit(false, null, "HTTP $code")
        return Submit(
            accepted = j.optBoolean("accepted", false),
            hash = j.optString("hash").takeIf { it.isNotEmpty() && it != "null" },
            error = j.optString("error").takeIf { it.isNotEmpty() && it != "null" },
        )
    }

    /** (status, reason); reason falls back to the "error" field. */
    fun status(hash: String): Pair<String, String?> {
        val j = JSONObject(ChainHttp.get("/api/entry/$hash/status")
            ?: return Pair("unreachable", null))
        return Pair(j.optString("status", "unknown"),
            j.optString("reason").takeIf { it.isNotEmpty() && it != "null" }
                ?: j.optString("error").takeIf { it.isNotEmpty() && it != "null" })
    }

    /** role null = all backed roles of the node. */
    fun stakes(node: String, role: String?): List<Stake> {
        val tail = if (role == null) "" else "/$role"
        // An unreachable node yields an empty list, the same as having no stakes.
        val j = JSONObject(ChainHttp.get("/api/node/role/stakes/$node$tail") ?: return emptyList())
        fun list(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map {
            val o = arr!!.getJSONObject(it)
            Stake(o.optString("node"), o.optString("role"), o.optString("staker"), o.optLong("amount"))
        }
        // A single role answers with a "backers" array. All roles answer with a "stakes" object of
        // arrays, which are flattened.
        return if (role != null) list(j.optJSONArray("backers"))
        else j.optJSONObject("stakes")?.keys()
            ?.asSequence()?.flatMap { list(j.optJSONObject("stakes")!!.optJSONArray(it)).asSequence() }
            ?.toList() ?: emptyList()
    }

    /** The Review plan for a transfer: recipient resolved, balance and fee read, as SendSubmit
     *  prepares it; throws with the reason when it can't be prepared. */
    suspend fun planTransfer(account: String, to: String, amount: Long, memo: String?): Plan {
        val step = mutableStateOf<Step>(Step.Form)
        val err = mutableStateOf<String?>(null)
        SendSubmit(account, mutableStateOf(to), mutableStateOf(true), err, amount, mutableStateOf(memo ?: ""), step)()
        return (step.value as? Step.Review)?.plan ?: error(err.value ?: "could not prepare the transfer")
    }

    suspend fun planStake(account: String, node: String, amount: Long, role: String): Plan =
        planRoleStake(false, account, node, amount, role)

    suspend fun planUnstake(account: String, node: String, amount: Long, role: String): Plan =
        planRoleStake(true, account, node, amount, role)

    /** Backing (or undoing one) signs over the node's epoch; the fee is the base fee times the
     *  role-stake weight. */
    private suspend fun planRoleStake(unstake: Boolean, account: String, node: String, amount: Long, role: String): Plan {
        val (bal, fee, held) = withContext(Dispatchers.IO) {
            Triple(
                ChainHttp.balanceHunits(account)?.toLong() ?: error("could not read balance"),
                baseFee() * WEIGHT_ROLE_STAKE,
                stakes(node, role).filter { it.staker == account }.sumOf { it.amount },
            )
        }
        val after = if (unstake) bal - fee + amount else bal - fee - amount
        val job = Plain.role(role)
        val warning = when {
            unstake && held < amount -> "You back @$node for $job with ${fmt(held)} only"
            after < 0 -> "Not enough balance (${fmt(bal)})"
            else -> null
        }
        val action = if (unstake) "Undo a backing" else "Back someone"
        return Plan(
            title = if (unstake) "Undo backing @$node" else "Back @$node",
            rows = listOf(
                "Node" to "@$node", "Job" to job, "Amount" to fmt(amount), "Fee" to fmt(fee),
                "Balance after" to (if (after >= 0) fmt(after) else "-"),
            ),
            warning = warning,
            submit = { nonce, epoch, sig -> submitRoleStake(unstake, node, role, account, amount, epoch, nonce, sig) },
            confirm = VaultPrompt.Confirm(action, amount, "@$node · $job", listOf("Fee" to fmt(fee))),
            signAt = { nonce, chainId, epoch ->
                CanonicalMessage.roleStake(unstake, chainId, node, role, account, amount, epoch, nonce)
            },
        )
    }

    /** "1.5" → 15_000_000_000 hunits; null if not a valid positive HONE amount.
     *  10^10-hunit scale; pure integer math, no floating point. */
    fun parseHone(s: String): Long? {
        val t = s.trim()
        if (!t.matches(Regex("\\d{1,9}(\\.\\d{0,10})?|\\.\\d{1,10}"))) return null
        val (whole, frac) = t.split('.').let { it[0].ifEmpty { "0" } to it.getOrElse(1) { "" } }
        // Example: ".5" gives whole "0" and frac "5", padded to "5000000000", so 5_000_000_000
        // hunits. "1." is accepted and gives 10_000_000_000.
        val units = whole.toLong() * HUNITS_PER_HONE + frac.padEnd(10, '0').toLong()
        // Zero amounts such as "0" or "0.000" return null because only positive amounts are valid.
        return units.takeIf { it > 0 }
    }

    /** Compact display: minimal fractional digits, suffix " HONE". */
    fun fmt(h: Long): String {
        // Example: 15_000_000_000 gives remainder 5_000_000_000, written "5000000000" and trimmed
        // to "5", so "1.5 HONE". A whole amount shows as "1.0 HONE".
        val frac = (h % HUNITS_PER_HONE).toString().padStart(10, '0').trimEnd('0')
        return "${h / HUNITS_PER_HONE}.${frac.ifEmpty { "0" }} $TOKEN"
    }
}
