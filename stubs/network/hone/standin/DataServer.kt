// Stands in for the data services: device status (telemetry.example), raw capture uploads
// (uploads.example), the public coverage index (coverage.example/api/coverage), the Flipper frame
// relay (relay.example), node seal counts (node-api.example) and the firmware release server
// (updates.example / firmware.example) and the app's own updates, which signs its manifest with a key of its own, so the
// app's pinned release key refuses it.
package network.hone.standin

import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class DataServer(private val chain: Chain) {
    val status = HashMap<String, JSONObject>()
    val uploads = HashMap<String, ByteArray>()
    val coverage = ArrayList<JSONObject>()
    /** Flipper commits the phones relayed, as published. */
    val flipper = ArrayList<JSONObject>()
    private val releaseKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val firmware: Map<String, ByteArray> = mapOf(
        "update.fuf" to "Filetype: Flipper firmware upgrade configuration\nVersion: 2\nInfo: HONE stand-in\nTarget: 7\nFirmware: firmware.dfu\n".toByteArray(),
        "firmware.dfu" to ByteArray(4096).also { SecureRandom().nextBytes(it) },
    )
    private val manifest: ByteArray = JSONObject()
        .put("version", "0.1.0-standin").put("tag", "standin").put("target", "f7").put("min_app", 0)
        .put("signature", JSONObject().put("alg", "ed25519").put("key", Sig.hex(releaseKey.generatePublicKey().encoded)))
        .put("install", JSONObject().put("rpc_upload_dir", "/ext/update/hone-standin").put("upload_from", "f7-update/")
            .put("start", "/ext/update/hone-standin/update.fuf"))
        .put("files", JSONArray(firmware.map { (n, b) ->
            JSONObject().put("path", "f7-update/$n").put("size", b.size).put("sha256", Sig.sha256(b)) }))
        .toString().toByteArray()

    /** The newest app build on the updates server. */
    private val build = ByteArray(64 * 1024).also { SecureRandom().nextBytes(it) }

    @Synchronized
    fun handle(c: Call): Answer = when {
        c.path == "/api/devices/status" && c.method == "POST" -> {
            val e = Sig.open(c.json()) ?: return Answer.error(403, "bad signature")
            status[e.payload.optString("device")] = e.payload
            Answer.json(JSONObject().put("ok", true).put("devices", status.size))
        }
        c.path == "/api/coverage/summaries" && c.method == "POST" -> {
            val e = Sig.open(c.json()) ?: return Answer.error(403, "bad signature")
            val items = e.payload.optJSONArray("items")?.objects().orEmpty()
            items.forEach { coverage += it.put("account", e.payload.optString("account")) }
            Answer.json(JSONObject().put("ok", true).put("stored", items.size))
        }
        c.path == "/api/raw/upload" && c.method == "POST" -> rawUpload(c)
        c.path == "/api/flipper/frames" && c.method == "POST" -> {
            val e = Sig.open(c.json()) ?: return Answer.error(403, "bad signature")
            val items = e.payload.optJSONArray("items")?.objects().orEmpty()
            flipper += items
            Answer.json(JSONObject().put("ok", true).put("stored", items.size))
        }
        c.path == "/api/flipper/frames" -> {
            val since = c.query["since"]?.toLongOrNull() ?: 0
            Answer.json(JSONArray(synchronized(chain) { chain.points.toList() }.filter { it.owner == c.query["owner"] && it.sensor.startsWith("flipper-") && it.ms / 60_000 >= since }
                .take(c.query["limit"]?.toIntOrNull() ?: 2000)
                .map { JSONObject().put("sensor_id", it.sensor).put("t_min", it.ms / 60_000).put("chain_ok", true) }
                + flipper.filter { it.optString("owner") == c.query["owner"] && it.optLong("t_min") >= since }))
        }
        c.path.startsWith("/api/devices/seals/") -> {
            val node = c.path.removePrefix("/api/devices/seals/")
            val today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            Answer.json(JSONObject().put("node", node).put("sealed_today", synchronized(chain) { chain.points.count { it.owner == node && it.ms >= today } }))
        }
        c.path == "/app/android/manifest.json" -> Answer.json(JSONObject().put("versionCode", 2).put("versionName", "1.1-standin")
            .put("url", "https://updates.example/app/android/hone-2.apk").put("size", build.size).put("sha256", Sig.sha256(build)))
        c.path == "/app/android/hone-2.apk" -> Answer(200, build, "application/vnd.android.package-archive")
        c.path == "/app/firmware/manifest.json" -> Answer(200, manifest)
        c.path == "/app/firmware/manifest.json.sig" -> Answer(200, Ed25519Signer().run {
            init(true, releaseKey); update(manifest, 0, manifest.size); generateSignature() }, "application/octet-stream")
        c.path.startsWith("/app/firmware/f7-update/") ->
            firmware[c.path.substringAfterLast('/')]?.let { Answer(200, it, "application/octet-stream") } ?: Answer.NOT_FOUND
        else -> Answer.NOT_FOUND
    }

    /** A gzip capture, its metadata in x-hone-meta (base64url) signed by the owner's seat key in x-hone-sig. */
    private fun rawUpload(c: Call): Answer {
        val metaText = runCatching { String(Base64.getUrlDecoder().decode(c.headers.getFirst("x-hone-meta"))) }.getOrNull()
            ?: return Answer.error(400, "no metadata")
        val meta = JSONObject(metaText)
        if (!Sig.verify(Sig.pubOf(meta.optString("owner")), metaText, c.headers.getFirst("x-hone-sig")))
            return Answer.error(403, "bad signature")
        if (c.body.size > 16 shl 20) return Answer.error(413, "too large")
        if (c.body.size != meta.optInt("size") || Sig.sha256(c.body) != meta.optString("sha256"))
            return Answer.error(400, "body does not match its metadata")
        uploads[meta.getString("sha256")] = c.body
        return Answer.json(JSONObject().put("ok", true).put("stored", uploads.size))
    }
}
