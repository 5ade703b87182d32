// Stands in for the HONE chain nodes (ledger.example/chain, chain-api.example/chain,
// coverage.example/chain and the LAN nodes in ChainHttp): accounts with their keys, nonces,
// balances, memory and histories, role stakes, sensor enrolment, signed sensor commits and
// summaries with their device heads, and the usefulness read built from them. State changes only
// through entries it checks (Ed25519 over the same messages the app signs).
package network.hone.standin

import org.json.JSONArray
import org.json.JSONObject

class Chain {
    class Account(val name: String, var balance: Long, val keys: JSONObject, val since: Long) {
        var nonce = 0L
        val memory = LinkedHashMap<String, String>()
        val history = ArrayList<JSONObject>()
        var agent: Pair<String, Long>? = null
    }
    class Stake(val node: String, val role: String, val staker: String, var amount: Long)
    class Sensor(val id: String, val owner: String, val pub: String)
    /** An accepted sensor commit or summary. */
    class Point(val owner: String, val sensor: String, val epoch: Long, val ms: Long, val cell: String,
                val window: Long, val metrics: Map<String, Long>)

    private val started = System.currentTimeMillis()
    val accounts = HashMap<String, Account>()
    private val stakes = ArrayList<Stake>()
    private val sensors = HashMap<String, Sensor>()
    private val heads = HashMap<String, Pair<Long, String>>()
    private val entries = HashMap<String, String>()
    val points = ArrayList<Point>()

    /** 30 s epochs (2880 a day), counted from 1 at start. */
    fun epoch() = 1 + (System.currentTimeMillis() - started) / EPOCH_MS

    @Synchronized
    fun genesis(name: String, hunits: Long, active: String?, posting: String?, memo: String?) {
        val keys = JSONObject()
        active?.let { keys.put("active", it) }; posting?.let { keys.put("posting", it) }; memo?.let { keys.put("memo", it) }
        accounts[name] = Account(name, hunits, keys, epoch())
    }

    /** A sensor enrolled before the app saw it, as a paired Flipper's was at its pairing. */
    @Synchronized
    fun paired(id: String, owner: String, pub: String) { sensors[id] = Sensor(id, owner, pub) }

    /** The account behind a name or an `account@seat` identity. */
    fun account(id: String): Account? = accounts[id.substringBefore('@')]

    @Synchronized
    fun handle(c: Call, path: String): Answer {
        val s = path.trim('/').split('/')
        fun at(i: Int) = s.getOrNull(i)
        return when {
            path == "/api/node/info" -> Answer.json(JSONObject().put("chain_id", CHAIN_ID).put("epoch", epoch())
                .put("coarse_cells_from_epoch", 1).put("summary_min_res", 7))
            path == "/api/chain/fee-estimate" -> Answer.json(JSONObject().put("base_fee", BASE_FEE))
            path == "/api/chain/data-rules" -> Answer.json(JSONObject().put("null_cell", JSONObject().put("epoch", 1)))
            path == "/api/transfer" -> transfer(c.json())
            path == "/api/node/role/stake" || path == "/api/node/role/unstake" -> stake(c.json(), path.endsWith("unstake"))
            path == "/api/agent/set" || path == "/api/agent/revoke" -> agent(c.json(), path.endsWith("revoke"))
            path == "/api/sensor/key-register" -> register(c.json())
            path == "/api/sensor/commit" -> commit(c.json())
            path == "/api/sensor/summary" -> summary(c.json())
            at(1) == "balance" -> accounts[at(2)]?.let { Answer.json(JSONObject().put("hunits", it.balance)) } ?: Answer.NOT_FOUND
            at(1) == "account" && at(3) == "history" -> accounts[at(2)]?.let { a ->
                val limit = c.query["limit"]?.toIntOrNull() ?: 50
                Answer.json(JSONObject().put("entries", JSONArray(a.history.asReversed().take(limit))))
            } ?: Answer.NOT_FOUND
            at(1) == "account" && s.size == 3 -> accounts[at(2)]?.let {
                Answer.json(JSONObject().put("account", it.name).put("nonce", it.nonce).put("keys", it.keys))
            } ?: Answer.NOT_FOUND
            at(1) == "staking" && at(4) == "positions" -> Answer.json(JSONObject().put("positions",
                JSONArray(stakes.filter { it.staker == at(3) }.map(::stakeJson))))
            at(1) == "node" && at(3) == "stakes" -> {
                val mine = stakes.filter { it.node == at(4) }
                if (at(5) != null) Answer.json(JSONObject().put("backers", JSONArray(mine.filter { it.role == at(5) }.map(::stakeJson))))
                else Answer.json(JSONObject().put("stakes", JSONObject().apply {
                    mine.groupBy { it.role }.forEach { (r, l) -> put(r, JSONArray(l.map(::stakeJson))) }
                }))
            }
            at(1) == "agent" && s.size == 3 -> accounts[at(2)]?.let { a ->
                val mine = stakes.filter { it.staker == a.name }
                Answer.json(JSONObject().put("gate_active", true).put("pubkey", a.agent?.first ?: JSONObject.NULL)
                    .put("stake_cap", a.agent?.second ?: JSONObject.NULL).put("staked", mine.sumOf { it.amount })
                    .put("stakes", JSONArray(mine.map(::stakeJson))))
            } ?: Answer.NOT_FOUND
            at(1) == "entry" && at(3) == "status" -> entries[at(2)]?.let { Answer.json(JSONObject().put("status", it)) } ?: Answer.NOT_FOUND
            at(1) == "memory" && s.size == 3 -> accounts[at(2)]?.let { Answer.json(JSONObject().put("memory", JSONObject(it.memory))) } ?: Answer.NOT_FOUND
            at(1) == "memory" && s.size == 4 -> memory(at(2)!!, at(3)!!, c.json(), c.method == "DELETE")
            at(1) == "device" && at(3) == "head" -> Answer.json(JSONObject().put("active", true).put("head",
                heads[at(2)]?.let { JSONObject().put("seq", it.first).put("head_hash", it.second) } ?: JSONObject.NULL))
            at(1) == "sensor" && at(2) == "usefulness" -> Answer.json(usefulness(at(3)!!))
            // Seats register from epoch 1: the zero key carries the marker, an account's seat its record.
            at(1) == "sensor" && at(2) == "seat" -> (if (at(3) == "0".repeat(64)) JSONObject() else account(at(3)!!)?.let {
                JSONObject().put("seat", at(3)).put("account", it.name).put("registered", true) })
                ?.let { Answer.json(it.put("seat_register_from_epoch", 1)) } ?: Answer.NOT_FOUND
            at(1) == "sensor" && s.size == 3 -> sensors[at(2)]?.let {
                Answer.json(JSONObject().put("sensor_id", it.id).put("owner", it.owner).put("device_pubkey", it.pub))
            } ?: Answer.NOT_FOUND
            else -> Answer.NOT_FOUND
        }
    }

    private fun stakeJson(k: Stake) = JSONObject().put("node", k.node).put("role", k.role).put("staker", k.staker).put("amount", k.amount)

    /** Checks the signer's nonce and its active-key signature over [msg]; the error or null. */
    private fun authorise(a: Account?, nonce: Long, msg: String, sig: String?): String? = when {
        a == null -> "unknown account"
        nonce != a.nonce + 1 -> "bad nonce: expected ${a.nonce + 1}"
        !Sig.verify(a.keys.optString("active"), msg, sig) -> "bad signature"
        else -> null
    }

    private fun record(type: String, body: JSONObject, vararg to: Account): Answer {
        val hash = Sig.sha256("$type|$body|${System.nanoTime()}")
        entries[hash] = "committed"
        val e = JSONObject().put("epoch", epoch()).put("type", type).put("hash", hash).put("entry", body)
        to.distinct().forEach { it.history += e }
        return Answer.json(JSONObject().put("accepted", true).put("hash", hash))
    }

    private fun transfer(j: JSONObject): Answer {
        val from = accounts[j.optString("from")]
        val to = accounts[j.optString("to")] ?: return Answer.refused("unknown recipient")
        val amount = j.optLong("amount")
        val msg = signable("amount" to amount, "chain_id" to CHAIN_ID, "from" to j.optString("from"),
            "nonce" to j.optLong("nonce"), "to" to to.name, "token" to j.optString("token"), "type" to "TRANSFER")
        authorise(from, j.optLong("nonce"), msg, j.optString("signature"))?.let { return Answer.refused(it) }
        from!!
        if (j.optString("token") != TOKEN || amount <= 0) return Answer.refused("bad amount")
        if (from.balance < amount + BASE_FEE) return Answer.refused("insufficient balance")
        from.nonce++
        from.balance -= amount + BASE_FEE
        to.balance += amount
        return record("TRANSFER", JSONObject().put("from", from.name).put("to", to.name).put("amount", amount)
            .put("memo", j.optString("memo", "")), from, to)
    }

    private fun stake(j: JSONObject, unstake: Boolean): Answer {
        val staker = accounts[j.optString("staker")]
        val node = j.optString("node"); val role = j.optString("role"); val amount = j.optLong("amount")
        val type = if (unstake) "ROLE_UNSTAKE" else "ROLE_STAKE"
        val msg = signable("amount" to amount, "chain_id" to CHAIN_ID, "epoch" to j.optLong("epoch"), "node" to node,
            "nonce" to j.optLong("nonce"), "role" to role, "staker" to j.optString("staker"), "type" to type)
        authorise(staker, j.optLong("nonce"), msg, j.optString("signature"))?.let { return Answer.refused(it) }
        staker!!
        if (role !in ROLES || account(node) == null) return Answer.refused("unknown node or role")
        val fee = BASE_FEE * 3
        val held = stakes.firstOrNull { it.node == node && it.role == role && it.staker == staker.name }
        if (amount <= 0 || (unstake && (held?.amount ?: 0) < amount) || staker.balance < fee + if (unstake) 0 else amount)
            return Answer.refused("bad amount")
        staker.nonce++
        staker.balance -= fee
        if (unstake) { held!!.amount -= amount; staker.balance += amount; if (held.amount == 0L) stakes -= held }
        else { staker.balance -= amount; held?.let { it.amount += amount } ?: stakes.add(Stake(node, role, staker.name, amount)) }
        return record(type, JSONObject().put("from", staker.name).put("to", node).put("amount", amount).put("role", role),
            staker, *listOfNotNull(account(node)).toTypedArray())
    }

    private fun agent(j: JSONObject, revoke: Boolean): Answer {
        val a = accounts[j.optString("account")]
        val pub = j.optString("agent_pubkey"); val cap = j.optLong("stake_cap")
        val fields = mutableListOf<Pair<String, Any>>("type" to if (revoke) "REVOKE_AGENT_KEY" else "SET_AGENT_KEY",
            "chain_id" to CHAIN_ID, "account" to j.optString("account"), "epoch" to j.optLong("epoch"), "nonce" to j.optLong("nonce"))
        if (!revoke) fields += listOf("agent_pubkey" to pub, "stake_cap" to cap)
        authorise(a, j.optLong("nonce"), signable(*fields.toTypedArray()), j.optString("signature"))?.let { return Answer.refused(it) }
        a!!
        if (!revoke && !pub.matches(Regex("[0-9a-f]{64}"))) return Answer.refused("bad agent key")
        a.nonce++
        a.agent = if (revoke) null else pub to cap
        return record(if (revoke) "REVOKE_AGENT_KEY" else "SET_AGENT_KEY", JSONObject().put("account", a.name), a)
    }

    private fun memory(acct: String, key: String, j: JSONObject, delete: Boolean): Answer {
        val a = accounts[acct]
        val nonce = j.optLong("nonce")
        val fields = sortedMapOf<String, Any>("account" to acct, "chain_id" to CHAIN_ID, "key" to key, "nonce" to nonce,
            "type" to if (delete) "MEMORY_DELETE" else "MEMORY_SET")
        if (!delete) fields["value"] = j.optString("value")
        authorise(a, nonce, signable(*fields.toList().toTypedArray(), quote = JSONObject::quote), j.optString("signature"))?.let { return Answer.refused(it) }
        a!!.nonce++
        if (delete) a.memory.remove(key) else a.memory[key] = j.optString("value")
        return record(if (delete) "MEMORY_DELETE" else "MEMORY_SET", JSONObject().put("key", key), a)
    }

    /** Enrols (or with a blank key revokes) a sensor's device key, signed by the owner's posting key. */
    private fun register(j: JSONObject): Answer {
        val id = j.optString("sensor_id"); val owner = j.optString("owner"); val pub = j.optString("device_pubkey")
        val a = account(owner) ?: return Answer.refused("unknown owner")
        sensors[id]?.let { if (it.owner != owner) return Answer.refused("sensor belongs to another owner") }
        val msg = "{\"chain_id\":\"$CHAIN_ID\",\"type\":\"SENSOR_KEY_REGISTER\",\"sensor_id\":${q(id)},\"owner\":${q(owner)}," +
            "\"device_pubkey\":${q(pub)},\"signed_by\":${q(owner)}}"
        if (!Sig.verify(a.keys.optString("posting"), msg, j.optString("signature"))) return Answer.refused("bad signature")
        if (pub.isEmpty()) sensors.remove(id) else sensors[id] = Sensor(id, owner, pub)
        return record("SENSOR_KEY_REGISTER", JSONObject().put("sensor_id", id), a)
    }

    private fun commit(j: JSONObject): Answer {
        val id = j.optString("sensor_id")
        val sensor = sensors[id] ?: return Answer.refused("sensor not registered")
        val msg = "{\"chain_id\":\"$CHAIN_ID\",\"type\":\"SENSOR_DATA_COMMIT\",\"sensor_id\":${q(id)}," +
            "\"owner\":${q(j.optString("owner"))},\"batch_hash\":${q(j.optString("batch_hash"))}," +
            "\"reading_count\":${j.optLong("reading_count")},\"sensor_type\":${q(j.optString("sensor_type"))}," +
            "\"signed_by\":${q(j.optString("owner"))}}"
        if (j.optString("owner") != sensor.owner) return Answer.refused("owner does not match the enrolment")
        return appendPoint(j, sensor.pub, msg, "", -1, mapOf("readings" to j.optLong("reading_count")))
    }

    private fun summary(j: JSONObject): Answer {
        val owner = j.optString("owner")
        if (account(owner) == null) return Answer.refused("owner not active")
        val m = j.optJSONObject("metrics") ?: JSONObject()
        val metrics = m.keys().asSequence().sorted().associateWith { m.getLong(it) }
        val msg = "{\"chain_id\":\"$CHAIN_ID\",\"type\":\"SENSOR_SUMMARY\",\"sensor_id\":${q(j.optString("sensor_id"))}," +
            "\"owner\":${q(owner)},\"batch_hash\":${q(j.optString("batch_hash"))},\"cell\":${q(j.optString("cell"))}," +
            "\"window\":${j.optLong("window")},\"metrics\":{" + metrics.entries.joinToString(",") { "${q(it.key)}:${it.value}" } + "}}"
        return appendPoint(j, Sig.pubOf(owner), msg, j.optString("cell"), j.optLong("window"), metrics)
    }

    /** Verifies a device-signed point against its key and extends the device's head. */
    private fun appendPoint(j: JSONObject, pub: String?, base: String, cell: String, window: Long, metrics: Map<String, Long>): Answer {
        val id = j.optString("sensor_id")
        val seq = if (j.has("seq")) j.getLong("seq") else null
        val prev = j.optString("prev_head").takeIf { it.isNotEmpty() }
        val msg = if (seq == null) base else base.dropLast(1) + ",\"seq\":$seq" + (prev?.let { ",\"prev_head\":${q(it)}" } ?: "") + "}"
        if (!Sig.verify(pub, msg, j.optString("signature"))) return Answer.refused("bad signature")
        val head = heads[id]
        if (seq != null) {
            if (head != null && seq <= head.first) return Answer.refused("already committed: head is ${head.first}")
            if (prev != head?.second) return Answer.refused("does not extend the head")
        }
        val hash = Sig.sha256(msg)
        if (seq != null) heads[id] = seq to hash
        entries[hash] = "committed"
        points += Point(j.optString("owner"), id, epoch(), System.currentTimeMillis(), cell, window, metrics)
        return Answer.json(JSONObject().put("accepted", true).put("hash", hash))
    }

    /** Claims are the metrics of accepted points; each settles as proven a claim window after it was made. */
    private fun usefulness(owner: String): JSONObject {
        val a = account(owner)
        val now = epoch()
        val claims = points.filter { it.owner == owner && it.cell.isNotEmpty() }.flatMap { p ->
            p.metrics.keys.map { m ->
                val proven = now - p.epoch >= CLAIM_WINDOW
                JSONObject().put("cell", p.cell).put("metric", m).put("window", p.window)
                    .put("status", if (proven) "proven" else "pending").put("points", 1).put("claimed_epoch", p.epoch)
                    .put("settled_epoch", if (proven) p.epoch + CLAIM_WINDOW else JSONObject.NULL)
            }
        }
        val proven = claims.count { it.getString("status") == "proven" }
        val from = a?.since ?: -1
        return JSONObject().put("owner", owner).put("seat_registered", a != null)
            .put("active_from_epoch", from).put("bird_earn_from_epoch", from)
            .put("coarse_cells_from_epoch", 1).put("summary_min_res", 7).put("claim_window_epochs", CLAIM_WINDOW)
            .put("proven_points", proven).put("queued_points", claims.size - proven)
            .put("counts", JSONObject().put("proven", proven).put("pending", claims.size - proven).put("void", 0))
            .put("claims", JSONArray(claims))
    }

    companion object {
        const val CHAIN_ID = "hone"
        const val TOKEN = "HONE"
        const val EPOCH_MS = 30_000L
        const val CLAIM_WINDOW = 2880L
        const val BASE_FEE = 10_000_000L
        val ROLES = listOf("clock", "storage", "service", "verifier", "sensor", "miner", "mempool", "decide")

        /** A canonical JSON string: quotes, backslashes and control characters escaped. */
        fun q(s: String): String = buildString {
            append('"')
            for (ch in s) when (ch) {
                '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r")
                '\t' -> append("\\t"); '\b' -> append("\\b"); '\u000c' -> append("\\f")
                else -> if (ch.code < 0x20) append("\\u%04x".format(ch.code)) else append(ch)
            }
            append('"')
        }

        /** The chain's signable form: keys sorted, no spaces, strings quoted, numbers bare. */
        fun signable(vararg f: Pair<String, Any>, quote: (String) -> String = ::q): String = f.sortedBy { it.first }
            .joinToString(",", "{", "}") { (k, v) -> "${quote(k)}:${if (v is String) quote(v) else v}" }
    }
}
