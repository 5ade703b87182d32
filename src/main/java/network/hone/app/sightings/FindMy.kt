package network.hone.app.sightings

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.data.ChainHttp
import org.json.JSONObject

/**
 * Find My from witness sightings. A sighting blob is opened with the device's
 * share key, which this phone holds for its hardware-granted or seed-derived
 * devices, or receives from grantors as sealed `ls1-` memories.
 */
object FindMy {
    const val INFO_GRANT = "hone-locshare-v1"
    const val INFO_PROVISION = "hone-seed-provision-v1"
    private const val TAG = "HoneSight"

    fun account(ctx: Context): String =
        runCatching { File(ctx.filesDir, "hone-node/witness_account").readText().trim() }.getOrDefault("")

    /** Everything to query: granted devices (or, when there are none, this
     *  phone's seed-derived devices), then devices shared with this account. */
    fun targets(ctx: Context, store: SightingStore): List<Target> {
        // "me" is only a display owner when the account file is missing or blank.
        val me = account(ctx).ifEmpty { "me" }
        val selfHex = RoleKeys.devicePub(ctx).hex()
        val labelOf = store.ownedDevices().associate { (label, hex) -> hex to label }

        // 1. Devices granted to this phone's hardware.
        val hwTargets = HwKeys.granted(ctx).map { g ->
            val label = if (g.device == selfHex) "This phone"
            else labelOf[g.device] ?: g.label.ifEmpty { g.device.take(8) }
            Target(label, HwKeys.owner(ctx) ?: me) { epoch ->
                HwKeys.shareKey(g.device, g.generation, epoch)
            }
        }
        // 2. No hardware grants here: derive share keys from this phone's
        // seed and the seeds of the owned devices.
        val seedTargets = if (hwTargets.isNotEmpty()) emptyList<Target>() else run {
            val seed = RoleKeys.thisSeed(ctx).first
            buildList {
                add(Target("This phone", me) { epoch -> IdKeys.shareKey(seed, epoch) })
                for ((label, hex) in store.ownedDevices()) {
                    val mine = runCatching { RoleKeys.seedFor(ctx, hex.unhex()) }.getOrNull() ?: continue
                    add(Target(label, me) { epoch -> IdKeys.shareKey(mine, epoch) })
                }
            }
        }
        // 3. Devices shared with us: share keys per period, hex-encoded.
        val shared = store.sharedDevices().map { s ->
            val kmap = runCatching { JSONObject(s.keysJson) }.getOrNull() ?: JSONObject()
            Target(s.label.ifEmpty { s.device.take(8) }, s.grantor) { epoch ->
                kmap.optString(epoch.toString()).takeIf { it.length == 64 }?.unhex()
            }
        }
        return hwTargets + seedTargets + shared
    }

    /** Search the last [days] days of windows across every device this phone
     *  can read. Share keys are derived once per period, then a LID per window. */
    fun search(ctx: Context, store: SightingStore, indexes: List<SightingIndex>, days: Int = 7): List<DeviceSighting> {
        val now = IdKeys.window()
        val out = mutableListOf<DeviceSighting>()
        for (target in targets(ctx, store)) {
            val wkeys = HashMap<String, IdKeys.WindowKey>()
            val skByPeriod = HashMap<Int, ByteArray?>()
            // There are 96 windows per day. For example, days = 7 starts 672 windows back and
            // visits 673 windows, counting now.
            var w = now - days * 96L
            while (w <= now) {
                val p = IdKeys.period(w)
                // Kotlin's getOrPut treats a stored null as absent, so a period with no share key
                // is asked again for each of its windows.
                val sk = skByPeriod.getOrPut(p) { target.shareKeyFor(IdKeys.period(w)) }
                if (sk != null) {
                    val wk = IdKeys.windowKey(sk, w)
                    wkeys[wk.lid.hex()] = wk
                }
                w++
            }
            // Share keys are wiped once every window key exists; only window keys are used after
            // this.
            skByPeriod.values.forEach { it?.fill(0) }
            try {
                for (idx in indexes) {
                    for (entry in idx.lookup(wkeys.keys)) {
                        val wk = wkeys[entry.lid] ?: continue
                        val plain = IdKeys.open(wk.sk, wk.pk, "hone-sighting-v1", entry.blob, wk.lid) ?: continue
                        val o = runCatching { JSONObject(String(plain)) }.getOrNull() ?: continue
                        // optString turns a JSON null into the text "null", so that text also
                        // counts as absent. A missing "a" becomes -1 and is then dropped.
                        out += DeviceSighting(target.label, target.owner,
                            o.optLong("w"),
                            o.optString("c").takeIf { it.isNotEmpty() && it != "null" },
                            o.optString("cp").takeIf { it.isNotEmpty() && it != "null" },
                            o.optInt("a", -1).takeIf { it >= 0 },
                            o.optInt("r"), o.optLong("t"), idx.name)
                    }
                }
            } finally {
                // This runs in finally, so window keys are wiped even when a lookup or parse
                // throws.
                wkeys.values.forEach { it.sk.fill(0) }
            }
        }
        return out.sortedByDescending { it.ts }
    }

    /** Per-grantee encrypted key memory: same name any phone derives, content
     *  only the grantee can open. */
    fun grantKeyName(grantee: String, deviceHex: String): String {
        // The name depends only on grantee and device, so grantor and grantee derive it alike. The
        // first 16 bytes give 32 hex characters after "ls1-".
        val h = IdKeys.sha256(("hone-locshare|$grantee|$deviceHex".toByteArray())).copyOf(16)
        return "ls1-" + h.hex()
    }

    /** Senders we read shared listings from (plain file, one per line).
     *  Falls back to [DEFAULT_GRANTORS] when the file is missing or empty. */
    fun grantors(ctx: Context): List<String> {
        val lines = runCatching {
            File(ctx.filesDir, "hone-node/share_from").readLines()
                .map { it.trim() }.filter { it.isNotEmpty() }
        }.getOrNull()
        // An empty file, including one written by setGrantors with an empty list, also falls back
        // to the defaults.
        if (!lines.isNullOrEmpty()) return lines
        return DEFAULT_GRANTORS
    }

    fun setGrantors(ctx: Context, list: List<String>) {
        File(ctx.filesDir, "hone-node/share_from").writeText(list.joinToString("\n"))
    }

    val DEFAULT_GRANTORS = listOf("example_grantor", "sample_grantor")

    /** Pull every ls1-* key directed at this account from each sender's public
     *  memory, unseal with the memo key converted to X25519, and store the
     *  decoded grants. Returns the number of devices now shared with us. */
    fun refreshShared(ctx: Context, store: SightingStore): Int {
        val memo = RoleKeys.get(ctx, "memo") ?: return 0
        val me = account(ctx)
        // Without an account no grant can match its "to" field or key name.
        if (me.isEmpty()) return 0
        val mx = IdKeys.edPrivToX(memo)
        val pub = IdKeys.xPub(mx)
        var found = 0
        for (sender in grantors(ctx)) {
            if (sender == me) continue
            val resp = ChainHttp.get("/api/memory/$sender") ?: continue
            val mem = runCatching { JSONObject(resp).getJSONObject("memory") }.getOrNull() ?: continue
            val rows = mutableListOf<SightingStore.Shared>()
            for (k in mem.keys()) {
                if (!k.startsWith("ls1-")) continue
                val blob = runCatching { Base64.decode(mem.getString(k), Base64.DEFAULT) }.getOrNull() ?: continue
                val pt = IdKeys.open(mx, pub, INFO_GRANT, blob, sender.toByteArray()) ?: continue
                val g = runCatching { JSONObject(String(pt)) }.getOrNull() ?: continue
                // These checks reject a grant that opens for us but names another recipient, or
                // one copied into a different sender's memory.
                if (g.optString("to") != me || g.optString("from") != sender) continue
                val device = g.optString("device")
                // The memory key must be the name derived from this account and the device, which
                // stops a grant being filed under another key.
                if (k != grantKeyName(me, device)) continue // misaddressed
                // A grant without "keys" is stored as the string "null"; targets fails to parse it
                // and gets an empty map, so that device yields no sightings.
                rows += SightingStore.Shared(sender, device, g.optString("label"), g.optJSONObject("keys").toString())
            }
            // This runs even with no rows, so grants a sender has withdrawn disappear. A sender
            // that could not be fetched is skipped earlier and keeps its old rows.
            store.replaceShared(sender, rows)
            found += rows.size
        }
        Log.i(TAG, "shared with me: $found device(s)")
        return found
    }

    /** Build the ls1-* payload for a grantee's memo pubkey from the keys this
     *  phone derived for its devices. Returns (memoryKey, base64 sealed grant). */
    fun buildGrant(ctx: Context, grantee: String, devicePub: ByteArray, label: String, months: Int = 2): Pair<String, String> {
        val from = account(ctx)
        val memoPub = ChainHttp.get("/api/account/$grantee")
            ?.let { JSONObject(it).optJSONObject("keys") }?.optString("memo")
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("$grantee has no memo key on chain")

        val deviceHex = devicePub.hex()
        // Share keys come from this phone's hardware grant when it holds one,
        // otherwise from the hide seed.
        val hwGrant = HwKeys.granted(ctx).firstOrNull { it.device == deviceHex }
        val root = RoleKeys.get(ctx, "hide")
        require(hwGrant != null || root != null) { "this device is not in this phone's hardware grant" }
        val startPeriod = IdKeys.period(IdKeys.window())
        val payload = JSONObject()
        // One share key per period, starting with the current one.
        for (p in startPeriod until startPeriod + months) {
            // !! throws if the hardware grant cannot derive a key for that period.
            val sk = if (hwGrant != null) HwKeys.shareKey(deviceHex, hwGrant.generation, p)!!
                     else IdKeys.shareKey(IdKeys.deviceSeed(root!!, devicePub), p)
            payload.put(p.toString(), sk.hex())
            sk.fill(0)
        }
        val grant = JSONObject().put("v", 1).put("from", from).put("to", grantee)
            .put("device", devicePub.hex()).put("label", label)
            .put("keys", payload).toString()

        val granteeX = IdKeys.edPubToX(memoPub.unhex())
        val sealed = IdKeys.seal(granteeX, INFO_GRANT,
            grant.toByteArray(), from.toByteArray())
        // NO_WRAP keeps the value on one line; refreshShared decodes it with DEFAULT.
        return grantKeyName(grantee, devicePub.hex()) to Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /** Shares device [pubHex]'s location with [grantee]: the grant sealed to the grantee's memo
     *  key, stored as a memory signed through [sign]. Returns a status line. */
    suspend fun share(ctx: Context, grantee: String, pubHex: String, sign: suspend (signable: String) -> String?): String =
        runCatching {
            val (key, value) = withContext(Dispatchers.IO) { buildGrant(ctx, grantee, pubHex.unhex(), "") }
            "share -> $grantee: " + submitMemory(ctx, key, value, sign)
        }.getOrElse { it.message ?: "share failed" }

    /**
     * Sign and submit one MEMORY_SET (or MEMORY_DELETE when [value] is null).
     * The signable JSON is built by hand with sorted keys; [sign] receives it
     * and returns the signature, or null when nothing was signed. Returns a
     * human-readable status line.
     */
    suspend fun submitMemory(
        ctx: Context, key: String, value: String?,
        sign: suspend (signable: String) -> String?,
    ): String {
        val acct = account(ctx)
        val infoResp = withContext(Dispatchers.IO) { ChainHttp.get("/api/account/$acct") }
            ?: return "no node reachable"
        // A missing nonce reads as 0, so the first submission uses 1.
        val nonce = JSONObject(infoResp).optLong("nonce") + 1

        // Sorted keys with no spaces, and the nonce unquoted, e.g.
        // {"account":"a","chain_id":"hone","key":"k","nonce":5,"type":"MEMORY_DELETE"}.
        val signable = buildMap<String, Any> {
            put("account", acct); put("chain_id", "hone")
            put("key", key); put("nonce", nonce)
            put("type", if (value == null) "MEMORY_DELETE" else "MEMORY_SET")
            if (value != null) put("value", value)
        }.toSortedMap().entries.joinToString(",", "{", "}") { (k, v) ->
            "${JSONObject.quote(k)}:${if (v is String) JSONObject.quote(v) else v}"
        }
        val sigHex = sign(signable) ?: return "not signed"

        val body = JSONObject().put("nonce", nonce).put("signature", sigHex)
        if (value != null) body.put("value", value)
        val path = "/api/memory/$acct/$key"
        val res = withContext(Dispatchers.IO) {
            if (value != null) ChainHttp.postJson(path, body.toString())
            else ChainHttp.deleteJson(path, body.toString())
        } ?: return "no node reachable"
        return "${res.first}: ${res.second.take(120)}"
    }

    /** This phone's seed for a paired device, sealed to that device's public
     *  key; null when there is no seed for it. */
    fun provisionBlob(ctx: Context, devicePub: ByteArray): ByteArray? {
        val seed = RoleKeys.seedFor(ctx, devicePub) ?: return null
        return IdKeys.seal(IdKeys.edPubToX(devicePub), INFO_PROVISION, seed)
    }

    /** One searchable device: label + owner + a shareKey lookup per period. */
    class Target(
        val label: String,
        val owner: String,
        val shareKeyFor: (Int) -> ByteArray?,
    )
}
