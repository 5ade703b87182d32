package network.hone.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The anti-equivocation log.
 *
 * A seq is spent the instant it is reserved for signing, not the instant
 * the transaction is published.
 *
 * [reconcile] learns the chain's head only by matching it against what this
 * device recorded. A node is an untrusted witness, not authority: if its
 * head appears in this device's own accepted/signed history it is believed;
 * if not, the device pauses until [reanchor] is called.
 *
 * No Android framework, no I/O. Storage is [DeviceLogStore].
 */
object DeviceLog {

    /**
     * Each of accepted and signed holds at most this many entries. Anything older is trimmed.
     */
    const val KEEP = 256

    data class Head(val seq: Long, val hash: String)

    /**
     * floor      — the highest seq this device vouches for.
     * accepted   — {seq, hash} for the last KEEP seqs the chain confirmed.
     * signed     — the last KEEP seqs this device reserved for signing.
     * wrapped    — true once anything was trimmed out of accepted or signed.
     *              A head older than everything still kept is then believed,
     *              since its record may have been trimmed away.
     * head       — the last head reconciled or accepted. Null while neither
     *              has happened.
     * paused/reason — reconciliation found a head outside this device's
     *              history; [reanchor] clears it.
     */
    data class State(
        val floor: Long = 0,
        val accepted: List<Head> = emptyList(),
        val signed: List<Long> = emptyList(),
        val wrapped: Boolean = false,
        val head: Head? = null,
        val paused: Boolean = false,
        val reason: String = "",
    )

    enum class Verdict { OK, MISMATCH }

    /** Does [h] describe a history this device could have signed? */
    fun check(st: State, h: Head?): Verdict {
        if (h == null) return Verdict.OK                 // nothing published yet
        // Floor is the highest seq this device reserved or re-anchored to. A head above it is a
        // seq this device never handed out.
        if (h.seq > st.floor) return Verdict.MISMATCH    // the chain is ahead of this device
        st.accepted.firstOrNull { it.seq == h.seq }?.let {
            // Hashes compare without regard to case.
            return if (it.hash.equals(h.hash, ignoreCase = true)) Verdict.OK else Verdict.MISMATCH
        }
        if (h.seq in st.signed) return Verdict.OK        // a seq this device reserved
        // Not in local history. Believable only once history was trimmed
        // and the head predates everything still kept.
        val lowest = (st.signed + st.accepted.map { it.seq }).minOrNull()
        val olderThanKept = st.wrapped && (lowest == null || h.seq < lowest)
        return if (olderThanKept) Verdict.OK else Verdict.MISMATCH
    }

    /**
     * Fold in the head the chain just showed. On OK the head is learned
     * into accepted and kept as head; on MISMATCH the device pauses.
     */
    fun reconcile(st: State, h: Head?): Pair<State, Verdict> {
        val v = check(st, h)
        // A mismatch changes only paused and reason. Floor, accepted and head stay as they were.
        if (v == Verdict.MISMATCH) {
            return st.copy(
                paused = true,
                reason = "chain head ${h?.seq}:${h?.hash?.take(12)} is not in this device's history " +
                    "(local seq ${st.floor})",
            ) to Verdict.MISMATCH
        }
        // A null head leaves accepted unchanged, and a seq already recorded keeps its stored hash.
        // A new head is merged in seq order, keeping the highest KEEP.
        val acc = if (h == null) st.accepted else {
            val has = st.accepted.firstOrNull { it.seq == h.seq }
            when {
                has != null -> st.accepted
                else -> (st.accepted + h).sortedBy { it.seq }.takeLast(KEEP)
            }
        }
        return st.copy(
            accepted = acc,
            // A new head merged into a full list trims the oldest entry.
            wrapped = st.wrapped || (acc !== st.accepted && st.accepted.size >= KEEP),
            head = h,
        ) to Verdict.OK
    }

    /** Reserve the NEXT seq durably (this state must then be persisted). */
    fun reserve(st: State): Pair<State, Long> {
        // Floor rises with the reservation, so once this state is saved the seq cannot be issued
        // again. Example: floor 41 reserves 42.
        val s = st.floor + 1
        val signed = st.signed + s
        // Size is measured before trimming, so the 257th reservation sets wrapped.
        return st.copy(
            floor = s,
            signed = signed.takeLast(KEEP),
            wrapped = st.wrapped || signed.size > KEEP,
        ) to s
    }

    /**
     * Record a confirmed tx in the tamper-evident history. The hash is
     * lowercased so check()/reconcile() match case-insensitively no matter
     * how the chain echoes it.
     */
    fun accepted(st: State, seq: Long, hash: String): State {
        val norm = hash.lowercase()
        // A repeated seq replaces its earlier entry and moves to the end. Order here is by
        // recording, so trimming drops the earliest recorded entries.
        val acc = st.accepted.filter { it.seq != seq } + Head(seq, norm)
        return st.copy(
            accepted = acc.takeLast(KEEP),
            wrapped = st.wrapped || acc.size > KEEP,
            head = Head(seq, norm),
        )
    }

    /**
     * Re-anchor after reconciliation paused the device. Adopts [h] as the
     * trusted head and history, clears signed and the pause.
     * The seq counter never goes backwards even if the chain head does.
     */
    fun reanchor(st: State, h: Head?): State =
        st.copy(
            floor = maxOf(st.floor, h?.seq ?: 0),
            accepted = listOfNotNull(h),
            signed = emptyList(),
            wrapped = false,
            head = h,
            paused = false,
            reason = "",
        )

    // --- persistence ---------------------------------------------------------

    fun toJson(st: State): String {
        val o = JSONObject()
        // fromJson does not read this version field.
        o.put("v", 1)
        o.put("floor", st.floor)
        o.put("wrapped", st.wrapped)
        o.put("paused", st.paused)
        o.put("reason", st.reason)
        val acc = JSONArray()
        for (h in st.accepted) acc.put(JSONArray().put(h.seq).put(h.hash))
        o.put("accepted", acc)
        val sig = JSONArray()
        for (s in st.signed) sig.put(s)
        o.put("signed", sig)
        st.head?.let { o.put("head", JSONArray().put(it.seq).put(it.hash)) }
        return o.toString()
    }

    fun fromJson(s: String): State {
        val o = JSONObject(s)
        // Each head is stored as a [seq, hash] pair. A malformed pair throws.
        fun head(a: JSONArray) = Head(a.getLong(0), a.getString(1))
        val acc = o.optJSONArray("accepted")
        val sig = o.optJSONArray("signed")
        val head = o.optJSONArray("head")
        // Absent fields fall back to defaults: floor 0, empty lists, flags false, empty reason, no
        // head.
        return State(
            floor = o.optLong("floor"),
            accepted = (0 until (acc?.length() ?: 0)).map { head(acc!!.getJSONArray(it)) },
            signed = (0 until (sig?.length() ?: 0)).map { sig!!.getLong(it) },
            wrapped = o.optBoolean("wrapped"),
            head = head?.let { head(it) },
            paused = o.optBoolean("paused"),
            reason = o.optString("reason"),
        )
    }
}
