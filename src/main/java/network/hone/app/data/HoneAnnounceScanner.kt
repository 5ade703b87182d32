/*
 * Listens for BLE manufacturer-data frames that start with 'H' and a kind byte. It rebuilds each
 * frame from numbered fragments, keyed by sender address and fragment id. Announce frames ('A')
 * are parsed and signature-checked, then published into the devices StateFlow; the chain's sensor
 * registry is checked for their owner at most every five minutes. Commit frames ('C' legacy, 'S'
 * sequenced) are verified with a key from a verified announce or from the chain, deduplicated by
 * batch hash, added to a pending queue saved as JSON, and posted by flush. start loads that queue
 * and starts the one-minute flush loop; the shared maps are guarded by the object's monitor.
 */
package network.hone.app.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import network.hone.app.raw.RawRecorder
import network.hone.app.sightings.SightingsEngine
import network.hone.app.telemetry.FlipperPublisher

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scans BLE for HONE announce and commit frames, reassembles their
 * fragments, verifies the signatures and relays signed commits to the chain.
 */
object HoneAnnounceScanner {

    private const val TAG = "HoneAnnounce"
    /**
     * Manufacturer id under which every HONE frame is filtered and read; the first two data bytes
     * then carry 'H' and the frame kind.
     */
    private const val COMPANY = 0xFFFF
    // index = capability bit
    private val CAPS = listOf("subghz", "nfc", "rfid", "ibutton", "ir", "wifi")

    /**
     * Latest record per device id (hex of the signer's first 8 bytes), replaced as a whole new map
     * on each update so collectors see every change.
     */
    private val _devices = MutableStateFlow<Map<String, HoneDevice>>(emptyMap())
    val devices: StateFlow<Map<String, HoneDevice>> = _devices.asStateFlow()

    // fragment reassembly: sender-address/frag_id -> fragments
    private val frags = HashMap<String, HashMap<Int, ByteArray>>()
    /**
     * Oldest first, capped at the newest 256 keys, so a repeat of a finished announce set only
     * refreshes rssi and last-seen.
     */
    private val done = LinkedHashSet<String>()  // completed frags
    /**
     * The first value is null while a lookup is pending or after the chain was unreachable; the
     * second is the time of the last check, used by publish for its five-minute throttle.
     */
    internal val chainChecked = HashMap<String, Pair<Boolean?, Long>>()  // deviceId -> (owner?, when)

    /**
     * SupervisorJob keeps one failing chain lookup or flush from cancelling the others; the IO
     * dispatcher suits these blocking HTTP calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Byte 3 packs the fragment index in its high nibble and the total in its low nibble, so a set
     * has at most 15 parts; e.g. 0x21 is index 2 of 1 and is rejected by fidx >= ftot.
     */
    private fun onCommitFragment(result: ScanResult, md: ByteArray) {
        val fid = md[2].toInt() and 0xFF
        val fidx = (md[3].toInt() and 0xFF) shr 4
        val ftot = md[3].toInt() and 0x0F
        if (ftot == 0 || fidx >= ftot) return
        // The kind char is part of the key, so a 'C' set and an 'S' set with the same id from one
        // address never mix.
        val fkey = "${md[1].toInt().toChar()}/${result.device.address}/$fid"
        // The returns inside this block leave the whole method when the set is already done or
        // still incomplete; only the call that adds the last missing piece gets the joined
        // payload.
        val payload = synchronized(this) {
            if (fkey in commitDone) return
            val map = commitFrags.getOrPut(fkey) { HashMap() }
            map[fidx] = md.copyOfRange(4, md.size)
            if (map.size < ftot) return
            commitDone += fkey
            commitFrags.remove(fkey)
            // commitDone keeps the newest 512 keys, while unfinished sets are all discarded once
            // more than 256 pile up.
            while (commitDone.size > 512) commitDone.remove(commitDone.first())
            if (commitFrags.size > 256) commitFrags.clear()
            var p = byteArrayOf()
            // Joined in index order; getValue cannot fail because the map holds ftot distinct
            // indices, all below ftot.
            for (i in 0 until ftot) p = p + map.getValue(i)
            p
        }
        if (md[1].toInt() == 'S'.code) {
            onSyncedCommit(result, payload)
            return
        }
        // The legacy layout read below is devId(8), group(1), count(2 LE), hash(32), sig(64),
        // using bytes 0 to 106.
        if (payload.size != FlipperSync.LEGACY_LEN) return
        // witness path: observe first, verify the chain off-thread
        val devId = hex(payload.copyOfRange(0, 8))
        // Sighting and raw record are logged before any signature check, so frames that later fail
        // still show up there.
        SightingsEngine.onFlipperFrame(devId, "commit", result.rssi)
        runCatching {
            val pubHex = _devices.value[devId]?.owner?.takeIf { it.isNotEmpty() }
            RawRecorder.onFlipperSigned(devId, "commit", payload, result.rssi, pubHex)
        }
        val group = payload[8].toInt() and 0xFF
        val count = (payload[9].toInt() and 0xFF) or ((payload[10].toInt() and 0xFF) shl 8)
        val hash = hex(payload.copyOfRange(11, 43))
        val sig = payload.copyOfRange(43, 107)
        // group indexes GROUPS and GROUP_TYPE, so values out of range are dropped here.
        if (group >= GROUPS.size) return
        // Cheap early exit for a known hash; verifyAndQueue checks again under the lock, because
        // another thread may queue the same hash in between.
        synchronized(this) { if (hash in seenBatches) return }
        val known = _devices.value[devId]
        // The announce's key is used only when its signature passed and the chain confirmed its
        // owner; otherwise the key is fetched from the chain off the scan thread.
        if (known == null || !known.signatureOk || known.owner.isEmpty() || known.chainOwnerOk != true) {
            scope.launch {
                val key = chainKey(devId) ?: return@launch
                verifyAndQueue(devId, group, count, hash, sig, key.first, key.second)
            }
        } else {
            verifyAndQueue(devId, group, count, hash, sig, known.pubkey, known.owner)
        }
    }

    private fun onSyncedCommit(result: ScanResult, payload: ByteArray) {
        // Payloads that FlipperSync cannot parse are dropped silently.
        val c = FlipperSync.parseS(payload) ?: return
        SightingsEngine.onFlipperFrame(c.devId, "commit", result.rssi)
        runCatching {
            val pubHex = _devices.value[c.devId]?.owner?.takeIf { it.isNotEmpty() }
            RawRecorder.onFlipperSigned(c.devId, "commit", payload, result.rssi, pubHex)
        }
        // Synced commits are deduplicated by hash plus seq, so the same batch hash under a new seq
        // is queued again.
        synchronized(this) {
            if ("${c.hash}/${c.seq}" in seenBatches) return  // replay over any route
        }
        val known = _devices.value[c.devId]
        if (known == null || !known.signatureOk || known.owner.isEmpty() || known.chainOwnerOk != true) {
            scope.launch {
                val key = chainKey(c.devId) ?: return@launch
                verifyAndQueueSynced(c, key.first, key.second)
            }
        } else {
            verifyAndQueueSynced(c, known.pubkey, known.owner)
        }
    }

    /**
     * The signed message is rebuilt from the commit's fields plus owner, so a commit signed for
     * another owner fails here. The add to seenBatches under the lock is the last dedup gate
     * across threads and routes; the body is saved to disk before it is logged or published.
     */
    internal fun verifyAndQueueSynced(c: FlipperSync.SCommit, pubkey: String, owner: String) {
        val typeStr = FlipperSync.TYPES[c.group]
        val msg = FlipperSync.message(c.sensorId, owner, c.hash, c.count, typeStr, c.seq, c.prevHead)
        if (!verify(pubkey, msg, c.sig)) {
            Log.w(TAG, "seq'd commit from ${c.devId}: bad signature, dropped")
            return
        }
        val body = FlipperSync.body(c, owner, account)
        synchronized(this) {
            if (!seenBatches.add("${c.hash}/${c.seq}")) return
            // The dedup set keeps only the newest 4096 entries, so a very old hash heard again is
            // queued again.
            while (seenBatches.size > 4096) seenBatches.remove(seenBatches.first())
            pending += body
            savePending()
        }
        val name = FlipperSync.GROUPS[c.group]
        appCtx?.let { ctx ->
            runCatching { FlipperLog.add(ctx, c.devId, name, c.count, c.hash) }
            runCatching { SightingsEngine.onFlipperCommit(name, c.count) }
            // subscribers get the signed commit live
            FlipperPublisher.record(ctx, c.sensorId, owner, c.hash, c.count,
                typeStr, FlipperSync.hex(c.sig), pubkey, null)
        }
        Log.i(TAG, "commit ${c.sensorId} x${c.count} seq ${c.seq} heard, queued")
        updateCounts(c.devId)
        // Each queued commit triggers a flush; flushLock makes passes that overlap wait their
        // turn.
        scope.launch { flush() }
    }

    /**
     * Any failure, such as malformed hex or a key that is not 32 bytes long, gives false instead
     * of throwing.
     */
    private fun verify(pubkey: String, msg: String, sig: ByteArray): Boolean =
        try {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(unhex(pubkey), 0))
            val m = msg.toByteArray(Charsets.UTF_8)
            v.update(m, 0, m.size)
            v.verifySignature(sig)
        } catch (e: Throwable) { false }

    /**
     * Only successful lookups are cached, and they stay for the life of the process; a null result
     * is tried again on the next commit.
     */
    internal fun chainKey(devId: String): Pair<String, String>? {
        chainKeys[devId]?.let { return it }
        // chain says who this hardware is: the registered sensor's key + owner
        val sid = "flipper-$devId-subghz"
        // Only the subghz sensor registration is consulted for the key.
        val (code, body) = ChainHttp.getWithCode("/api/sensor/$sid") ?: return null
        if (code == 200 && body != null) {
            val obj = runCatching { JSONObject(body) }.getOrNull() ?: return null
            val pub = obj.optString("device_pubkey", "")
            val owner = obj.optString("owner", "")
            // The key must be 64 hex chars that begin with the device id, which ties the hardware
            // id to the first 8 key bytes as parse does for announces.
            if (pub.length == 64 && pub.startsWith(devId) && owner.isNotEmpty()) {
                return (pub to owner).also { chainKeys[devId] = it }
            }
        }
        return null
    }
    /**
     * A concurrent map, because chainKey runs both from the scan callback and from IO coroutines.
     */
    private val chainKeys = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()

    // signed-commit relay queue with fan-out dedup and retry
    private val commitFrags = HashMap<String, HashMap<Int, ByteArray>>()
    private val commitDone = LinkedHashSet<String>()
    /**
     * Holds plain hashes for legacy commits and hash/seq strings for synced ones in one set.
     */
    private val seenBatches = LinkedHashSet<String>()
    /**
     * Relay queue of JSON bodies; savePending writes it to relay_queue.json after every change.
     */
    private val pending = ArrayList<org.json.JSONObject>()
    private val relayedBy = HashMap<String, Int>()   // device -> relayed commits accepted
    /**
     * Read from witness_account in loadPending; while empty, bodies are sent without
     * gateway_account.
     */
    @Volatile private var account: String = ""

    /**
     * Rebuilds the commit as a JSON string with a fixed field order and no spaces, then checks the
     * device signature over its UTF-8 bytes. For example, group 2 gives sensor_id
     * flipper-<devId>-tags and sensor_type event.
     */
    internal fun verifyAndQueue(devId: String, group: Int, count: Int, hash: String,
                                sig: ByteArray, pubkey: String, owner: String) {
        val sensorId = "flipper-$devId-${GROUPS[group]}"
        // a bad signature must never be relayed — check before queueing
        val msg = "{\"chain_id\":\"hone\",\"type\":\"SENSOR_DATA_COMMIT\"," +
            "\"sensor_id\":\"$sensorId\",\"owner\":\"$owner\",\"batch_hash\":\"$hash\"," +
            "\"reading_count\":$count,\"sensor_type\":\"${GROUP_TYPE[group]}\"," +
            "\"signed_by\":\"$owner\"}"
        val ok = try {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(unhex(pubkey), 0))
            val m = msg.toByteArray(Charsets.UTF_8)
            v.update(m, 0, m.size)
            v.verifySignature(sig)
        } catch (e: Throwable) { false }
        if (!ok) {
            Log.w(TAG, "commit from $devId: bad signature, dropped")
            return
        }
        val body = org.json.JSONObject()
            .put("sensor_id", sensorId).put("owner", owner)
            .put("batch_hash", hash).put("reading_count", count)
            .put("sensor_type", GROUP_TYPE[group]).put("signature", hex(sig))
        if (account.isNotEmpty()) body.put("gateway_account", account)
        synchronized(this) {
            // Of two callers racing with the same hash, only the one whose add succeeds queues the
            // body.
            if (!seenBatches.add(hash)) return
            while (seenBatches.size > 4096) seenBatches.remove(seenBatches.first())
            pending += body
            savePending()
        }
        appCtx?.let { ctx ->
            runCatching { FlipperLog.add(ctx, devId, GROUPS[group], count, hash) }
            runCatching { SightingsEngine.onFlipperCommit(GROUPS[group], count) }
            // subscribers get the signed commit live
            FlipperPublisher.record(ctx, sensorId, owner, hash, count,
                GROUP_TYPE[group], hex(sig), pubkey, null)
        }
        Log.i(TAG, "commit $sensorId x$count heard, queued")
        updateCounts(devId)
        scope.launch { flush() }
    }

    /**
     * The index is the group number from the wire; GROUP_TYPE gives the sensor type at the same
     * index.
     */
    private val GROUPS = listOf("subghz", "wifi", "tags", "ir")
    private val GROUP_TYPE = listOf("continuous", "continuous", "event", "event")

    private val flushLock = Any()

    internal fun flush() = synchronized(flushLock) {
        // One pass at a time, so no body is posted twice. A snapshot is taken so the network calls
        // run outside the queue's lock. Bodies queued meanwhile wait for the next pass.
        val batch = synchronized(this) { ArrayList(pending) }
        for (body in batch) {
            // A null reply (no network answer) ends the pass and leaves the rest queued for the
            // next one.
            val (code, resp) = ChainHttp.postJson("/api/sensor/commit", body.toString()) ?: break
            // sensor_id has the form flipper-<devId>-<group>, so part 1 of a dash split is the
            // device id.
            val devId = body.optString("sensor_id").split("-").getOrElse(1) { "" }
            // A 4xx reply counts as final: refused bodies are removed just like accepted ones, so
            // only bodies that got no reply or another status code stay queued.
            if (code in 200..299 || code in 400..499) {
                synchronized(this) {
                    // Matches hash and seq, where a missing seq reads as -1, so a legacy body
                    // removes only legacy entries with its hash.
                    pending.removeAll { it.optString("batch_hash") == body.optString("batch_hash") &&
                        it.optLong("seq", -1) == body.optLong("seq", -1) }
                    savePending()
                }
                // Only bodies with a seq field report acceptance or refusal to FlipperSync.
                if (body.has("seq")) {
                    appCtx?.let { ctx ->
                        if (code in 200..299)
                            FlipperSync.onRelayAccepted(ctx, devId, body.optString("owner"))
                        else FlipperSync.onRelayRefused(ctx, devId, body.optString("owner"), resp)
                    }
                }
                if (code in 200..299) {
                    synchronized(this) { relayedBy[devId] = (relayedBy[devId] ?: 0) + 1 }
                } else
                    Log.w(TAG, "commit ${body.optString("sensor_id")} refused $code: ${resp.take(160)}")
                updateCounts(devId)
            }
        }
    }

    /**
     * The queued count covers every pending body whose sensor_id contains the device id; the entry
     * is updated only if an announce already created it.
     */
    private fun updateCounts(devId: String) {
        val q = synchronized(this) { pending.count { it.optString("sensor_id").contains(devId) } }
        synchronized(this) {
            _devices.value[devId]?.let {
                _devices.value = _devices.value + (devId to it.copy(relayed = relayedBy[devId] ?: 0, queued = q))
            }
        }
    }

    /**
     * Null until start sets appCtx, so saves made before that are skipped.
     */
    private fun queueFile() = appCtx?.let {
        it.filesDir?.resolve("hone-node/relay_queue.json")
    }

    /**
     * Every caller holds the object lock; write errors are swallowed, and the file stays stale
     * until the next save.
     */
    private fun savePending() {
        runCatching {
            queueFile()?.writeText(org.json.JSONArray(pending).toString())
        }
    }

    /**
     * Returns at once while a scan is running. The first call after appCtx is set loads the queue
     * and starts the flush loop; later calls do not repeat that, even if the scan failed to start.
     */
    @Synchronized
    fun start(ctx: Context) {
        if (running) return
        if (!hasPermission(ctx)) return
        if (appCtx == null) loadPending(ctx)
        val s = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: run { Log.w(TAG, "no BLE scanner (Bluetooth off?)"); return }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()
        runCatching {
            // Three filters, one per frame kind; a scan result matching any of them is delivered.
            s.startScan(listOf(manufacturerFilter('A'), manufacturerFilter('C'),
                manufacturerFilter('S')), settings, callback)
        }.onSuccess {
            running = true
            Log.i(TAG, "scanning for HONE announces")
        }.onFailure { Log.e(TAG, "startScan failed", it) }
    }

    /**
     * The full 0xFF mask requires 'H' and the kind char exactly in the first two bytes; later
     * bytes are not matched.
     */
    private fun manufacturerFilter(code: Char) = ScanFilter.Builder()
        .setManufacturerData(
            COMPANY,
            byteArrayOf('H'.code.toByte(), code.code.toByte()),
            byteArrayOf(0xFF.toByte(), 0xFF.toByte()),
        ).build()

    @SuppressLint("MissingPermission")
    private val callback = object : ScanCallback() {
        // Commit kinds branch off before any announce state is touched; announce handling runs
        // wholly under the object lock.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val md = result.scanRecord?.getManufacturerSpecificData(COMPANY) ?: return
            // Five bytes is the minimum: a four-byte fragment header plus at least one payload
            // byte.
            if (md.size < 5 || md[0] != 'H'.code.toByte()) return
            when (md[1].toInt().toChar()) {
                'C', 'S' -> { onCommitFragment(result, md); return }
                'A' -> {}
                else -> return
            }
            val fid = md[2].toInt() and 0xFF
            val fidx = (md[3].toInt() and 0xFF) shr 4
            val ftot = md[3].toInt() and 0x0F
            if (ftot == 0 || fidx >= ftot) return
            // Announce keys carry no kind char; commits use their own map and set.
            val key = "${result.device.address}/$fid"
            synchronized(this@HoneAnnounceScanner) {
                if (key in done) {
                    // already reassembled: only refresh rssi and last-seen
                    touch(result)
                    return
                }
                val map = frags.getOrPut(key) { HashMap() }
                map[fidx] = md.copyOfRange(4, md.size)
                if (map.size < ftot) return
                done += key
                frags.remove(key)
                // The newest 256 done keys are kept, and all incomplete sets are dropped once
                // there are more than 256.
                while (done.size > 256) done.remove(done.first())
                if (frags.size > 256) frags.clear()
                var f = byteArrayOf()
                for (i in 0 until ftot) f += map.getValue(i)
                // A set that fails to parse is still marked done, so its repeats are only touched,
                // never parsed again.
                val d = parse(f, result.rssi) ?: return
                // Lets touch map later repeats from this address back to the device id.
                addrToId[result.device.address] = d.deviceId
                publish(d, result.device.address)
                SightingsEngine.onFlipperFrame(d.deviceId, "announce", result.rssi)
                runCatching {
                    RawRecorder.onFlipperSigned(d.deviceId, "announce", f, result.rssi,
                        d.owner.takeIf { it.isNotEmpty() })
                }
            }
        }

        // Clearing running lets a later start call begin a new scan.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "scan failed: $errorCode")
            running = false
        }
    }

    @Volatile private var running = false
    @Volatile private var appCtx: Context? = null
    /**
     * Read and written only under the object lock, in the callback and in touch, which it calls.
     */
    private val addrToId = HashMap<String, String>()

    @SuppressLint("MissingPermission")
    private fun touch(result: ScanResult) {
        val id = addrToId[result.device.address] ?: return
        val prev = _devices.value[id] ?: return
        val d = prev.copy(rssi = result.rssi, lastSeenMs = System.currentTimeMillis())
        _devices.value = _devices.value + (id to d)
        appCtx?.let { runCatching { FlipperLog.seen(it, d) } }
    }

    /**
     * Frame: 'H', '2', version, alen, 8-byte signer, 4-byte LE seq, header to byte 32, body, then
     * a 64-byte signature over header plus body. For example, alen 56 needs exactly 152 bytes.
     */
    private fun parse(f: ByteArray, rssi: Int): HoneDevice? {
        if (f.size < 32 + 64 || f[0] != 'H'.code.toByte() || f[1] != '2'.code.toByte()) return null
        val ver = f[2].toInt() and 0xFF
        val alen = f[3].toInt() and 0xFF
        // layout: 32-byte header, alen-byte announce body (at least 56B), 64-byte sig
        if (ver != 8 || alen < 56 || f.size != 32 + alen + 64) return null
        val b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN)
        val signer = f.copyOfRange(4, 12)
        val seq = b.getInt(12).toLong() and 0xFFFFFFFFL
        // The whole announce body. The key is its first 32 bytes.
        val body = f.copyOfRange(32, 32 + alen)
        val sig = f.copyOfRange(32 + alen, f.size)

        // body: key(32) cap_bits(2 LE) mtime(4 LE) batt(1) flags(1) owner(16)
        val key = body.copyOfRange(0, 32)
        val ab = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
        val capBits = ab.getShort(32).toInt() and 0xFFFF
        val mtime = ab.getInt(34).toLong() and 0xFFFFFFFFL
        val batteryPct = body[38].toInt() and 0xFF
        val statusFlags = body[39].toInt()
        // The owner field is 16 bytes of UTF-8, with trailing NUL padding and spaces removed.
        val owner = String(body.copyOfRange(40, 56), Charsets.UTF_8)
            .trimEnd('\u0000').trim()
        // Valid only if the signature verifies under the embedded key and the signer field equals
        // the key's first 8 bytes. A failed check still returns a device, with signatureOk false.
        val ok = (try {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(key, 0))
            v.update(f, 0, 32 + alen)
            v.verifySignature(sig)
        } catch (e: Throwable) { false }) && signer.contentEquals(key.copyOfRange(0, 8))
        val deviceId = hex(signer)
        val keyHex = hex(key)
        // chainOwnerOk is carried over from the last chain result, so a repeated announce does not
        // reset it; flag bits 0 and 1 fill the two booleans after the caps list.
        return HoneDevice(
            deviceId, keyHex, owner, ok,
            chainChecked[deviceId]?.first,
            batteryPct,
            CAPS.filterIndexed { i, _ -> (capBits shr i) and 1 == 1 },
            (statusFlags and 0x01) != 0,
            (statusFlags and 0x02) != 0,
            seq, mtime, rssi, System.currentTimeMillis(),
            historyMismatch = (statusFlags and FlipperSync.ANN_MISMATCH) != 0,
            syncOn = (statusFlags and FlipperSync.ANN_SYNC_ON) != 0,
        )
    }

    private fun publish(parsed: HoneDevice, address: String) {
        // A fresh parse has no relay counts, so relayed and queued are carried over from the
        // current state.
        val relayed = relayedBy[parsed.deviceId] ?: 0
        val held = _devices.value[parsed.deviceId]?.queued ?: 0
        val d = parsed.copy(relayed = relayed, queued = held)
        _devices.value = _devices.value + (d.deviceId to d)
        appCtx?.let { runCatching { FlipperLog.seen(it, d) } }
        Log.i(TAG, "announce ${d.deviceId} owner=${d.owner} sig=${d.signatureOk} " +
            "batt=${d.batteryPct}%${if (d.syncOn) " sync" else ""}${if (d.historyMismatch) " HISTORY-MISMATCH" else ""}")
        appCtx?.let { runCatching { FlipperSync.onAnnounce(it, d, address) } }
        // verify the claim against the chain: is its key registered to
        // this owner? re-checked at most every five minutes
        val prev = chainChecked[d.deviceId]
        // Only signed announces start a chain check. The time is stamped before the launch, so
        // repeats within five minutes start no second lookup and keep the earlier result
        // meanwhile.
        if (d.signatureOk && (prev == null || System.currentTimeMillis() - prev.second > 300_000)) {
            chainChecked[d.deviceId] = prev?.first to System.currentTimeMillis()
            scope.launch {
                val mine = chainOwner(d)
                synchronized(this@HoneAnnounceScanner) {
                    // The stored result may be null when the chain was unreachable; the timestamp
                    // still delays the next try by five minutes.
                    chainChecked[d.deviceId] = mine to System.currentTimeMillis()
                    _devices.value[d.deviceId]?.let {
                        _devices.value = _devices.value + (d.deviceId to it.copy(chainOwnerOk = mine))
                    }
                }
            }
        }
    }

    /**
     * null = chain not reached; false = chain answered but no sensor is
     * registered under this key & owner; true = registered under this exact
     * key & owner.
     */
    internal fun chainOwner(d: HoneDevice): Boolean? {
        // Tries each group's sensor id in turn. It returns true for the first record with this
        // owner and a matching or absent key, and false for one with another owner; a record with
        // this owner but another key keeps the search going.
        var answered = false
        for (t in listOf("subghz", "tags", "ir", "wifi")) {
            val sid = "flipper-${d.deviceId}-$t"
            // An unreachable lookup is skipped without marking the chain as answered.
            val (code, body) = ChainHttp.getWithCode("/api/sensor/$sid") ?: continue
            if (code != 404 && body != null) {
                val j = runCatching { JSONObject(body) }.getOrNull()
                if (j != null) {
                    val owner = j.optString("owner")
                    val pub = j.optString("device_pubkey", "")
                    if (owner == d.owner && (pub.isEmpty() || pub.equals(d.pubkey, ignoreCase = true))) return true
                    if (owner.isNotEmpty() && owner != d.owner) return false
                }
            }
            // Any response counts as answered, including 404, bodies that do not parse, and
            // records with an empty owner.
            answered = true
        }
        return if (answered) false else null
    }

    private fun loadPending(ctx: Context) {
        // Set first, because queueFile needs it to find the saved queue.
        appCtx = ctx.applicationContext
        account = runCatching {
            File(ctx.filesDir, "hone-node/witness_account").readText().trim()
        }.getOrDefault("")
        runCatching {
            val arr = queueFile()?.readText()?.let { org.json.JSONArray(it) } ?: return
            synchronized(this) {
                for (i in 0 until arr.length()) {
                    val b = arr.getJSONObject(i)
                    pending += b
                    // Stored hashes are seeded into the dedup set so re-heard commits are not
                    // queued twice after a restart; synced commits are keyed hash/seq there.
                    seenBatches += if (b.has("seq")) "${b.optString("batch_hash")}/${b.optLong("seq")}"
                        else b.optString("batch_hash")
                }
            }
        }
        // Flushes at once, then every minute for the life of the scope, retrying whatever is still
        // queued.
        scope.launch {
            while (true) {
                flush()
                delay(60_000)
            }
        }
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN; earlier versions need fine location to get BLE
     * scan results.
     */
    fun hasPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        else
            ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Lowercase hex, which the startsWith prefix check in chainKey relies on.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Expects an even-length hex string; bad input throws, and the verifying callers catch that
     * and treat it as a failed check.
     */
    private fun unhex(s: String): ByteArray =
        s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
