package network.hone.app.data

import org.json.JSONObject

/** Read-only queries against Hone's own chain endpoints. */
object HoneChain {

    data class Position(val node: String, val role: String, val amount: Long)

    /** This account's stake positions, each naming the node that serves it; null when the endpoint is
     *  unreachable or its body cannot be read. */
    fun positions(account: String): List<Position>? {
        /**
         * A null here means no answer, while an empty list means no positions staked by this
         * account.
         */
        val body = ChainHttp.get("/api/staking/account/$account/positions") ?: return null
        /**
         * A body without a "positions" array, or one that is not a JSON object, yields null rather
         * than throwing.
         */
        return runCatching {
            val arr = JSONObject(body).getJSONArray("positions")
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { it.optString("staker") == account } // keep only positions staked by this account
                .map { Position(it.optString("node"), it.optString("role"), it.optLong("amount")) }
        }.getOrNull()
    }

    /** Is this position's serving node ours? Exactly self is always ours; a subnode is ours only by its
     *  `<account>@` prefix. */
    fun isMine(account: String, node: String): Boolean =
        node == account || node.startsWith("$account@")

    /** Usefulness: proven points, queued claims, and claim counts — read from the daemon's
     *  GET /api/sensor/usefulness. Null when unreachable or unreadable. */
    data class Claim(
        val cell: String,
        val metric: String,
        val window: Long,
        val status: String,
        val points: Long,
        val claimedEpoch: Long,
        val settledEpoch: Long?,
    )

    data class Usefulness(
        val provenPoints: Long,
        val queuedPoints: Long,
        val proven: Int,
        val pending: Int,
        val void: Int,
        val activeFrom: Long,
        val claimWindowEpochs: Long,
        val claims: List<Claim>,
    )

    fun usefulness(owner: String): Usefulness? {
        val body = ChainHttp.get("/api/sensor/usefulness/$owner") ?: return null
        return runCatching {
            val j = JSONObject(body)
            // A missing counts object reads as zero for all three counts.
            val counts = j.optJSONObject("counts") ?: JSONObject()
            val arr = j.optJSONArray("claims")
            // arr is only dereferenced when non-null, because the range is empty otherwise.
            val claims = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }.map { c ->
                Claim(
                    cell = c.optString("cell"),
                    metric = c.optString("metric"),
                    window = c.optLong("window"),
                    status = c.optString("status"),
                    points = c.optLong("points"),
                    claimedEpoch = c.optLong("claimed_epoch"),
                    settledEpoch = if (c.isNull("settled_epoch")) null else c.optLong("settled_epoch"),
                )
            }
            // Absent numbers read as 0, except claimWindowEpochs, which falls back to 2880.
            Usefulness(
                provenPoints = j.optLong("proven_points"),
                queuedPoints = j.optLong("queued_points"),
                proven = counts.optInt("proven"),
                pending = counts.optInt("pending"),
                void = counts.optInt("void"),
                activeFrom = j.optLong("active_from_epoch"),
                claimWindowEpochs = j.optLong("claim_window_epochs", 2880L),
                claims = claims,
            )
        }.getOrNull()
    }

    /** A sensor seat record, as raw JSON; null when unreachable or the body cannot be parsed. */
    fun seat(seat: String): JSONObject? {
        val body = ChainHttp.get("/api/sensor/seat/$seat") ?: return null
        return runCatching { JSONObject(body) }
            .getOrNull()
    }

    /** Current chain epoch, or null when it cannot be read. */
    fun tip(): Long? =
        runCatching { WalletChain.nodeInfo().epoch }.getOrNull()

    /** Is a chain family live? Reads the activation epoch [field] that the daemon reports for the zero key:
     *  null = no answer at all or the tip cannot be read; false = no successful body or no readable
     *  activation epoch; true = the activation epoch has been reached. */
    private fun gate(path: String, field: String): Boolean? {
        val (code, body) = ChainHttp.getWithCode(path) ?: return null
        if (code !in 200..299 || body == null) return false // no marker: off
        // An unparsable body, or a missing or non-numeric field, becomes Long.MAX_VALUE, which the
        // next check treats as off.
        val from = runCatching { JSONObject(body).optLong(field, Long.MAX_VALUE) }.getOrDefault(Long.MAX_VALUE)
        // A negative activation epoch also counts as off.
        if (from < 0 || from == Long.MAX_VALUE) return false // unreadable: off
        // The tip is read only after a usable marker, so null here means a marker was found but
        // the tip could not be read.
        val tip = tip() ?: return null
        // Live from the activation epoch itself: from 100 and tip 100 gives true, tip 99 gives
        // false.
        return from <= tip
    }

    /** Is the voucher family live? */
    fun vouchersOn(): Boolean? =
        gate(
            "/api/sponsor/voucher/${"0".repeat(64)}",
            "active_from_epoch",
        )

    /** Is the bird-card family live? */
    fun birdCardsOn(): Boolean? =
        gate("/api/bird/${"0".repeat(64)}", "active_from_epoch")

    /** Is seat registration live on the chain? */
    fun seatsOn(): Boolean? =
        gate("/api/sensor/seat/${"0".repeat(64)}", "seat_register_from_epoch")
}
