package network.hone.app.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HONE chain REST client. try each known node in order and remember
 * which one answered last. backs reads (balance, staking, history) and
 * JSON posts/deletes.
 */
object ChainHttp {
    val NODES = listOf(
        "https://ledger.example/chain", // public origin first
        "http://192.168.68.72:4242",
        "http://192.168.68.79:4242",
        "http://192.168.68.75:4242",
    )

    const val PUBLIC_BASE = "https://ledger.example/chain"

    @Volatile
    private var preferred = 0

    /** GET path, trying nodes in preferred-first order. null if all fail. */
    fun get(path: String): String? {
        for (i in NODES.indices) {
            val idx = (preferred + i) % NODES.size
            val base = NODES[idx]
            val result = runCatching {
                val c = URL(base + path).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 3000
                    c.readTimeout = 8000
                    if (c.responseCode !in 200..299) {
                        null
                    } else {
                        c.inputStream.bufferedReader().use { it.readText() }
                    }
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
            if (result != null) {
                preferred = idx
                return result
            }
        }
        return null
    }

    /**
     * POST a JSON body, trying nodes in preferred-first order. returns the
     * HTTP status and response body together. a status below 500 is returned
     * as the answer; a 5xx or a thrown exception moves on to the next node.
     * get() above keeps its simpler null-means-failed contract.
     */
    fun postJson(path: String, json: String): Pair<Int, String>? {
        for (i in NODES.indices) {
            val idx = (preferred + i) % NODES.size
            val base = NODES[idx]
            val result = runCatching {
                val c = URL(base + path).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 3000
                    c.readTimeout = 10000
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("content-type", "application/json")
                    c.outputStream.use { it.write(json.toByteArray()) }
                    val code = c.responseCode
                    val body = (if (code in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader()?.use { it.readText() }
                        ?: ""
                    Pair(code, body)
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
            if (result == null) continue
            // 5xx: the node's own problem, try the next one.
            if (result.first >= 500) continue
            preferred = idx
            return result
        }
        return null
    }

    /**
     * DELETE with a JSON body, trying nodes in preferred-first order.
     * mirrors postJson's HTTP-status preservation.
     */
    fun deleteJson(path: String, json: String): Pair<Int, String>? {
        for (i in NODES.indices) {
            val idx = (preferred + i) % NODES.size
            val base = NODES[idx]
            val result = runCatching {
                val c = URL(base + path).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 3000
                    c.readTimeout = 10000
                    c.requestMethod = "DELETE"
                    c.doOutput = true
                    c.setRequestProperty("content-type", "application/json")
                    c.outputStream.use { it.write(json.toByteArray()) }
                    val code = c.responseCode
                    val body = (if (code in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader()?.use { it.readText() }
                        ?: ""
                    Pair(code, body)
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
            if (result == null) continue
            if (result.first >= 500) continue
            preferred = idx
            return result
        }
        return null
    }

    /**
     * GET that surfaces the HTTP status, unlike get() which collapses it to
     * nullable-string. body is null unless the status is 2xx, matching
     * get()'s null-on-failure.
     */
    fun getWithCode(path: String): Pair<Int, String?>? {
        for (i in NODES.indices) {
            val idx = (preferred + i) % NODES.size
            val base = NODES[idx]
            val result = runCatching {
                val c = URL(base + path).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 3000
                    c.readTimeout = 8000
                    val code = c.responseCode
                    val body = if (code in 200..299) {
                        c.inputStream.bufferedReader().use { it.readText() }
                    } else null
                    Pair(code, body)
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
            if (result == null) continue
            if (result.first >= 500) continue
            preferred = idx
            return result
        }
        return null
    }

    /** H-Units balance for an account, or null if unreachable or unparseable. */
    fun balanceHunits(account: String): ULong? {
        val body = get("/api/balance/$account") ?: return null
        return runCatching { JSONObject(body).getLong("hunits").toULong() }.getOrNull()
    }

    /** sum of H-Units staked by this account, or null. */
    fun stakedHunits(account: String): ULong? {
        val body = get("/api/staking/account/$account/positions") ?: return null
        return runCatching {
            val positions = JSONObject(body).getJSONArray("positions")
            var total = 0UL
            for (i in 0 until positions.length()) {
                val p = positions.getJSONObject(i)
                if (p.optString("staker") == account) total += p.optLong("amount").toULong()
            }
            total
        }.getOrNull()
    }

    /** account transaction history, or null if unreachable or unparseable. */
    fun history(account: String, limit: Int = 50): List<Tx>? {
        val body = get("/api/account/$account/history?limit=$limit") ?: return null
        return runCatching {
            val entries = JSONObject(body).getJSONArray("entries")
            (0 until entries.length()).map { i ->
                val e = entries.getJSONObject(i)
                val entry = e.optJSONObject("entry") ?: JSONObject()
                val type = e.optString("type")
                val from = entry.optString("from", "")
                val to = entry.optString("to", "")
                val outgoing = from == account && to != account
                val peer = if (outgoing) "@$to" else if (from.isNotEmpty()) "@$from" else type.lowercase().replace('_', '-')
                Tx(
                    id = "${e.optLong("epoch")}-$type-$i",
                    direction = if (outgoing) TxDirection.OUT else TxDirection.IN,
                    counterparty = peer,
                    amountHunits = (listOf("amount", "sensor_amount", "gateway_amount")
                        .map { entry.optLong(it, 0) }
                        .firstOrNull { it > 0 } ?: 0L).toULong(),
                    epoch = e.optLong("epoch").toULong(),
                    status = TxStatus.CONFIRMED,
                    memo = entry.optString("memo", "").takeIf { it.isNotBlank() && it != "null" },
                )
            }
        }.getOrNull()
    }
}
