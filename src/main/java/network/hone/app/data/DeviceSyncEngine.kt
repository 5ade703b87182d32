package network.hone.app.data

import org.json.JSONObject

/** The submit path, mismatch pause, gap re-read, and the legacy-server
 *  fallback. */
class DeviceSyncEngine(
    private val store: DeviceLogStore,
    private val source: HeadSource,
    private val onMismatch: (userHandle: String, reason: String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Result of one send: the HTTP code (0 when offline) and the body. */
    data class Post(val code: Int, val body: String)

    sealed class Outcome {
        data class Accepted(val hash: String, val seq: Long?) : Outcome()
        data object Offline : Outcome()
        data class Rejected(val code: Int, val body: String) : Outcome()
        data object Paused : Outcome()
    }

    /** When this user's chain was last confirmed. Resets with the process; the
     *  first submit after relaunch confirms before anything is signed. */
    private val synced = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** While a server is on legacy mode, submits skip the head read and go
     *  straight to the unsigned fallback until this time. */
    private val legacyUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Reserves a seq and saves it before sending, so a point is signed once
     *  or never. */
    fun submit(key: String, send: (seq: Long?, prevHead: String?) -> Post): Outcome = synchronized(lock(key)) {
        var st = store.load(key)
        if (st.paused) return Outcome.Paused
        val now = clock()
        // Inside the legacy window neither the head nor the stored log is consulted beyond the
        // pause flag.
        if ((legacyUntil[key] ?: 0L) > now) return legacy(send) // zero extra reads
        // The half-minimum default keeps the subtraction from overflowing and always exceeds
        // GAP_MS, so a key never confirmed is always read first.
        if (now - (synced[key] ?: (Long.MIN_VALUE / 2)) >= GAP_MS) {
            when (val s = sync(key, st)) {
                is SyncResult.Done -> st = s.st
                SyncResult.Offline -> return Outcome.Offline     // nothing signed
                SyncResult.Paused -> return Outcome.Paused
                SyncResult.Legacy -> return legacy(send)         // unsigned carve-out
            }
        }
        repeat(2) { attempt ->
            val (next, seq) = DeviceLog.reserve(st)
            st = next
            // The reserved seq is persisted even if the send then fails, so it is never reused for
            // a different point.
            store.save(key, st) // before signing: a point is signed once or never
            val prev = st.head
            val r = send(seq, prev?.hash)
            // The reserved seq stays consumed; dropping the confirmation makes the next submit
            // re-read the head.
            if (r.code == 0) { synced.remove(key); return Outcome.Offline }
            val body = runCatching { JSONObject(r.body) }.getOrNull()
            if (r.code in 200..299 && body?.optBoolean("accepted") == true) {
                val hash = body.optString("hash")
                // An accepted reply without a usable hash still counts as accepted but leaves the
                // stored head unchanged.
                if (hash.isNotEmpty() && hash != "null") {
                    st = DeviceLog.accepted(st, seq, hash)
                    store.save(key, st)
                }
                synced[key] = clock()
                return Outcome.Accepted(hash, seq)
            }
            // With no error field, or a body that is not JSON, the raw body is matched instead.
            val err = body?.optString("error")?.takeIf { it.isNotEmpty() && it != "null" } ?: r.body
            if (err.contains("equivocation", ignoreCase = true)) {
                // Another device signs with this key: stop the whole log.
                st = st.copy(paused = true, reason = "the chain reports equivocation at seq $seq: another device signs with this key")
                store.save(key, st)
                onMismatch(key, st.reason)
                return Outcome.Paused
            }
            // Only the first attempt may resync and retry; a second resync-type error comes back
            // as Rejected.
            if (attempt == 0 && isResync(err)) {
                synced.remove(key) // widen: more than the gap may have gone
                when (val s = sync(key, st)) {
                    is SyncResult.Done -> st = s.st
                    SyncResult.Offline -> return Outcome.Offline
                    SyncResult.Paused -> return Outcome.Paused
                    SyncResult.Legacy -> return legacy(send)
                }
            } else return Outcome.Rejected(r.code, r.body)
        }
        // Every path of the second attempt returns, so this only satisfies the return type.
        Outcome.Rejected(0, "unreachable")
    }

    /** Re-anchors the log on the live head, or on none when the server is
     *  legacy. False when the server is unreachable. */
    fun reanchor(key: String): Boolean = synchronized(lock(key)) {
        val st = store.load(key)
        when (val f = source.fetch(key)) {
            HeadFetch.Unreachable -> false
            HeadFetch.Legacy -> { store.save(key, DeviceLog.reanchor(st, null)); true }
            is HeadFetch.Active -> { store.save(key, DeviceLog.reanchor(st, f.head)); synced[key] = clock(); true }
        }
    }

    /** Force the next submit to re-read the head. */
    fun invalidate(key: String) = synchronized(lock(key)) { synced.remove(key); Unit }

    private sealed class SyncResult {
        data class Done(val st: DeviceLog.State) : SyncResult()
        data object Offline : SyncResult()
        data object Paused : SyncResult()
        data object Legacy : SyncResult()
    }

    private fun sync(key: String, st: DeviceLog.State): SyncResult {
        when (val f = source.fetch(key)) {
            HeadFetch.Unreachable -> return SyncResult.Offline
            // Legacy mode is cached so the next half hour of submits skips the head read.
            HeadFetch.Legacy -> { legacyUntil[key] = clock() + LEGACY_RECHECK_MS; return SyncResult.Legacy }
            is HeadFetch.Active -> {
                legacyUntil.remove(key) // the server knows linking again
                val (n, v) = DeviceLog.reconcile(st, f.head)
                store.save(key, n)
                return if (v == DeviceLog.Verdict.MISMATCH) {
                    onMismatch(key, n.reason)
                    SyncResult.Paused
                } else { synced[key] = clock(); SyncResult.Done(n) }
            }
        }
    }

    /** The unsigned fallback: sends without seq or prev_head. */
    private fun legacy(send: (seq: Long?, prevHead: String?) -> Post): Outcome {
        val r = send(null, null)
        // Unlike the signed path, an offline legacy send leaves the confirmation time untouched.
        if (r.code == 0) return Outcome.Offline
        val body = runCatching { JSONObject(r.body) }.getOrNull()
        return if (r.code in 200..299 && body?.optBoolean("accepted") == true)
            Outcome.Accepted(body.optString("hash"), null)
        else Outcome.Rejected(r.code, r.body)
    }

    companion object {
        /** How fresh a confirmation must be to skip the read. */
        const val GAP_MS = 10 * 60 * 1000L

        /** Recheck cadence for a server still on legacy mode. */
        const val LEGACY_RECHECK_MS = 30 * 60 * 1000L

        /** Per-key monitors, shared by every engine in the process. */
        private val locks = HashMap<String, Any>()
        /**
         * Entries are never removed, so one monitor per key lives for the whole process.
         */
        private fun lock(key: String) = synchronized(locks) { locks.getOrPut(key) { Any() } }

        fun isResync(err: String): Boolean =
            listOf("resync", "already committed", "stale commit", "does not extend").any { err.contains(it, ignoreCase = true) }

        /** Appends seq and, when present, prev_head to the end of a JSON
         *  object message; returns the message unchanged when seq is null. */
        fun withDeviceLog(message: String, seq: Long?, prevHead: String?): String {
            val s = seq ?: return message
            // Throws IllegalArgumentException unless the message ends with a closing brace.
            require(message.endsWith("}"))
            val prev = prevHead?.let { ",\"prev_head\":\"$it\"" }.orEmpty()
            // For example {"a":1} with seq 5 and head h becomes {"a":1,"seq":5,"prev_head":"h"}.
            return message.dropLast(1) + ",\"seq\":$s$prev}"
        }
    }
}
