package network.hone.app.data

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import network.hone.app.fw.BleFlipper
import network.hone.app.fw.FlipperTransport
import network.hone.app.fw.RpcSession
import network.hone.app.fw.UsbFlipper
import network.hone.app.telemetry.Telemetry
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** Keeps a Flipper's chain_head.in in step with the chain heads of its
 *  enrolled sensors, and reads back the signed commits the firmware produces.
 *
 *  Triggers: a paired HoneNode's ANNOUNCE (carrying the sync-on and mismatch
 *  flags), a relay accept or resync-worthy refusal for this owner, and the
 *  explicit reanchor button. */
object FlipperSync {
    private const val TAG = "HoneFlipperSync"
    val GROUPS = listOf("subghz", "wifi", "tags", "ir", "blecrowd", "sightings")
    /**
     * Matched to GROUPS by index; the group byte selects from both.
     */
    val TYPES = listOf("continuous", "continuous", "event", "event", "continuous", "event")
    const val IN_PATH = "/ext/apps_data/hone/chain_head.in"
    const val F_ON = 0x01
    const val F_REANCHOR = 0x02
    const val ANN_MISMATCH = 0x04
    const val ANN_SYNC_ON = 0x08
    private const val PERIOD_MS = 10 * 60 * 1000L
    private const val AFTER_RELAY_MS = 20_000L
    /** Size of one signed commit record. */
    const val S_LEN = 144
    const val LEGACY_LEN = 107

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lastPush = HashMap<String, Long>()
    private val busy = HashSet<String>()
    private val syncOnSeen = HashMap<String, Boolean>()
    private val beaconAddr = HashMap<String, String>()
    private val enrolled = HashMap<String, Pair<Long, Boolean>>()
    @Volatile var lastResult = ""
        private set

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("hone_flipper_sync", 0)
    fun mismatched(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("mismatch", emptySet()) ?: emptySet()

    /** Only this account's nodes may feed this phone's chain. */
    private fun mine(ctx: Context, owner: String): Boolean =
        owner.isNotEmpty() && owner == Telemetry.account(ctx)

    /** Records the node's sync state and beacon address, mirrors its
     *  history-mismatch flag into prefs and the notification, and schedules a
     *  push while the history is in step. */
    fun onAnnounce(ctx: Context, d: HoneDevice, address: String) {
        // Announces that fail the signature check or come from another account change no state.
        if (!d.signatureOk || !mine(ctx, d.owner)) return
        synchronized(this) {
            syncOnSeen[d.deviceId] = d.syncOn
            beaconAddr[d.deviceId] = address
        }
        val p = prefs(ctx); val set = mismatched(ctx)
        if (d.historyMismatch && d.deviceId !in set) {
            p.edit().putStringSet("mismatch", set + d.deviceId).apply()
            DeviceSync.notifyMismatch(ctx, "flipper-${d.deviceId}")
        } else if (!d.historyMismatch && d.deviceId in set) {
            p.edit().putStringSet("mismatch", set - d.deviceId).apply()
            DeviceSync.cancel(ctx, "flipper-${d.deviceId}")
        }
        // While the history mismatches, only the reanchor button writes heads.
        if (!d.historyMismatch) pushSoon(ctx, d.deviceId, PERIOD_MS)
    }

    /** An accepted relay for this owner moves the heads: push them soon. */
    fun onRelayAccepted(ctx: Context, devId: String, owner: String) {
        if (mine(ctx, owner)) pushSoon(ctx, devId, AFTER_RELAY_MS)
    }

    /** An equivocation report raises the mismatch notification; a refusal
     *  that asks for a resync schedules a push. */
    fun onRelayRefused(ctx: Context, devId: String, owner: String, error: String) {
        if (!mine(ctx, owner)) return
        if (error.contains("equivocation", ignoreCase = true)) {
            Log.w(TAG, "flipper $devId: equivocation reported by the chain")
            DeviceSync.notifyMismatch(ctx, "flipper-$devId")
        }
        if (DeviceSyncEngine.isResync(error)) pushSoon(ctx, devId, AFTER_RELAY_MS)
    }

    /** The button path: always reanchor, straight away. The result names
     *  what was sent, or why nothing was. */
    fun reanchor(ctx: Context, devId: String, done: (String) -> Unit) {
        scope.launch {
            val msg = push(ctx.applicationContext, devId, reanchor = true)
            // The mismatch flag and notification clear only once a file was actually written.
            if (msg.startsWith("sent")) {
                val p = prefs(ctx)
                p.edit().putStringSet("mismatch",
                    mismatched(ctx) - devId).apply()
                DeviceSync.cancel(ctx, "flipper-$devId")
            }
            done(msg)
        }
    }

    private fun pushSoon(ctx: Context, devId: String, minGapMs: Long) {
        val now = System.currentTimeMillis()
        val go = synchronized(this) {
            if (devId in busy) return@synchronized false
            // lastPush is stamped before the push runs, so a failed push still waits the full gap
            // before the next try.
            if (now - (lastPush[devId] ?: 0L) < minGapMs) return@synchronized false
            busy += devId; lastPush[devId] = now; true
        }
        if (!go) return
        val app = ctx.applicationContext
        scope.launch {
            try {
                lastResult = push(app, devId, reanchor = false)
                Log.i(TAG, "flipper $devId: $lastResult")
            } finally {
                // Released in finally so a thrown push can't leave the device blocked for good.
                synchronized(this@FlipperSync) { busy -= devId }
            }
        }
    }

    /** Whether the sensor is enrolled on the chain, cached for an hour;
     *  null when the chain can't be reached. */
    private fun registered(sensorId: String): Boolean? {
        synchronized(this) { enrolled[sensorId] }?.let { (at, ok) ->
            if (System.currentTimeMillis() - at < 3_600_000) return ok
        }
        val r = ChainHttp.getWithCode("/api/sensor/$sensorId") ?: return null
        val ok = r.first in 200..299
        // Non-2xx answers are cached for the hour too; an unreachable chain returns null above and
        // is not cached.
        synchronized(this) { enrolled[sensorId] = System.currentTimeMillis() to ok }
        return ok
    }

    /** Reads the live chain heads of the enrolled slots and writes one
     *  chain_head.in to the Flipper. If any slot is still on the legacy
     *  handler, no heads are sent and F_ON stays clear. */
    private suspend fun push(ctx: Context, devId: String, reanchor: Boolean): String {
        val source = HttpHeadSource { ChainHttp.getWithCode(it) }
        val entries = ArrayList<Entry>()
        var all = true; var any = false
        for ((g, group) in GROUPS.withIndex()) {
            val sid = "flipper-$devId-$group"
            when (registered(sid)) {
                // Any unreachable slot aborts the whole push; the chain is not asked about the
                // remaining slots.
                null -> return "offline"
                false -> continue                    // not enrolled
                true -> {}
            }
            any = true
            when (val fetched = source.fetch(sid)) {
                is HeadFetch.Active -> entries.add(Entry(g, fetched.head))
                HeadFetch.Legacy -> all = false
                HeadFetch.Unreachable -> return "offline"
            }
        }
        if (!any) return "no enrolled sensors"
        // One legacy slot withholds every head, and F_ON is clear below, so the Flipper never gets
        // a partial set.
        if (!all) entries.clear()
        val syncOn = synchronized(this) { syncOnSeen[devId] } ?: false
        // Without heads, a file is written only if the node announced sync-on or the user asked to
        // reanchor.
        if (!all && !syncOn && !reanchor) {
            return "chain does not enforce device heads yet: nothing to send"
        }
        val flags = (if (all) F_ON else 0) or (if (reanchor) F_REANCHOR else 0)
        val file = headFile(flags, unhex(devId), entries)
        val t = connect(ctx, devId)
            ?: return "no link to the Flipper (plug in USB or pair over Bluetooth)"
        return try {
            // Bounds the whole RPC write to 30 seconds; the timeout lands in the catch as a
            // failure message.
            val ok = withTimeout(30_000) {
                RpcSession(t).writeFile(IN_PATH, file) { }
            }
            if (ok) "sent ${entries.size} head(s), flags $flags" else "the Flipper refused the write"
        } catch (e: Exception) {
            "write failed: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Closing errors are dropped so they can't replace the result message.
            runCatching { t.close() }
        }
    }

    private suspend fun connect(ctx: Context, devId: String): FlipperTransport? {
        return try {
            val mgr = ctx.getSystemService(UsbManager::class.java)
            val usb = UsbFlipper.find(ctx)
            // USB is used only when permission is already held; otherwise Bluetooth is tried.
            if (usb != null && mgr != null && mgr.hasPermission(usb))
                return UsbFlipper.open(ctx, usb)
            val bonded = BleFlipper.bonded(ctx)
            // prefer the bonded device whose address matches the announcing beacon
            val emac = synchronized(this) { beaconAddr[devId] }?.let { mainAddress(it) }
            val dev = bonded.firstOrNull { emac != null && it.address.equals(emac, true) }
                ?: bonded.singleOrNull() ?: return null
            BleFlipper.open(ctx, dev)
        } catch (e: Throwable) {
            Log.w(TAG, "connect: ${e.message}")
            null
        }
    }

    // ── the staged file ─────────────────────────────────────────────────
    data class Entry(val group: Int, val head: DeviceLog.Head?)

    /** All multi-byte fields little-endian. An entry without a head is
     *  written with a zero flag, seq and hash. */
    fun headFile(flags: Int, devId: ByteArray, entries: List<Entry>): ByteArray {
        /**
         * devId must be 8 bytes, so the hex id must be 16 characters.
         */
        require(devId.size == 8 && entries.size <= GROUPS.size)
        val n = entries.size
        /**
         * Layout: 8-byte header ("HSH1", flags, count, zero short), 8-byte device id, 38 bytes per
         * entry, then a CRC32 over everything before it. Six entries give crcOff = 16 + 6*38 = 244
         * and a 248-byte file; no entries give 20 bytes.
         */
        val crcOff = 8 + 8 + n * 38
        val b = ByteBuffer.allocate(crcOff + 4)
            .order(ByteOrder.LITTLE_ENDIAN)
        b.put("HSH1".toByteArray()).put(flags.toByte()).put(entries.size.toByte())
            .putShort(0).put(devId)
        for (e in entries) {
            b.put(e.group.toByte()).put(if (e.head != null) 1.toByte() else 0.toByte())
                .putInt((e.head?.seq ?: 0L).toInt())
            // A missing hash, or one that isn't 32 bytes, is written as 32 zero bytes, so every
            // entry stays 38 bytes long.
            b.put((e.head?.hash?.let { unhex(it) }?.takeIf { it.size == 32 }) ?: ByteArray(32))
        }
        val crc = CRC32(); crc.update(b.array(), 0, crcOff)
        b.putInt(crc.value.toInt())
        return b.array()
    }

    /** Back from the beacon address: complement octets 2 and 5. */
    fun mainAddress(beacon: String): String? {
        val p = beacon.split(":"); if (p.size != 6) return null
        return p.mapIndexed { i, x ->
            if (i == 2 || i == 5) String.format("%02X", x.toInt(16) xor 0xFF)
            else x.uppercase()
        }.joinToString(":")
    }

    /** A signed commit record read from the Flipper. */
    data class SCommit(val devId: String, val group: Int, val count: Int,
                       val hash: String, val seq: Long, val prevHead: String?,
                       val sig: ByteArray) {
        val sensorId get() = "flipper-$devId-${GROUPS[group]}"
    }

    /** Parse one signed commit record. null = wrong size or unknown group. */
    fun parseS(d: ByteArray): SCommit? {
        // Layout: id 0..8, group 8, count 9..11 (u16), hash 11..43, seq 43..47 (u32), prev-head
        // flag 47, prev head 48..80, signature 80..144.
        if (d.size != S_LEN) return null
        val group = d[8].toInt() and 0xFF
        // This bound keeps GROUPS[group] in sensorId and TYPES[group] in body from going out of
        // range.
        if (group >= GROUPS.size) return null
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        return SCommit(
            devId = hex(d.copyOfRange(0, 8)), group = group,
            count = b.getShort(9).toInt() and 0xFFFF,
            hash = hex(d.copyOfRange(11, 43)),
            seq = b.getInt(43).toLong() and 0xFFFFFFFFL,
            prevHead = if (d[47].toInt() != 0) hex(d.copyOfRange(48, 80)) else null,
            sig = d.copyOfRange(80, 144))
    }

    fun message(sensorId: String, owner: String, hash: String, count: Int,
                type: String, seq: Long?, prevHead: String?): String =
        DeviceSyncEngine.withDeviceLog(
            """{"chain_id":"hone","type":"SENSOR_DATA_COMMIT","sensor_id":"$sensorId",""" +
            """"owner":"$owner","batch_hash":"$hash","reading_count":$count,""" +
            """"sensor_type":"$type","signed_by":"$owner"}""", seq, prevHead)

    /** The submit body for a signed commit. */
    fun body(c: SCommit, owner: String, gateway: String): JSONObject {
        val o = JSONObject()
            .put("sensor_id", c.sensorId).put("owner", owner).put("batch_hash", c.hash)
            .put("reading_count", c.count).put("sensor_type", TYPES[c.group])
            .put("seq", c.seq)
            .apply { c.prevHead?.let { put("prev_head", it) } }
            .put("signature", hex(c.sig))
        // An empty gateway leaves the field out of the body entirely.
        if (gateway.isNotEmpty()) o.put("gateway_account", gateway)
        return o
    }

    fun hex(b: ByteArray): String =
        b.joinToString("") { "%02x".format(it) }
    fun unhex(s: String): ByteArray =
        s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
