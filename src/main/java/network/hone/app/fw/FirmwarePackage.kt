package network.hone.app.fw

import java.security.MessageDigest

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Checks signed firmware manifests and the files they list:
 * - the manifest must be signed by a pinned HONE release key,
 * - each file's size and SHA-256 can be checked against the manifest.
 *
 * The `target` field must be `f7` (Flipper Zero).
 */
object FirmwarePackage {
    /** Where the release manifest is published. */
    const val MANIFEST_URL = "https://firmware.example/app/firmware/manifest.json"

    /** Trusted release Ed25519 public keys (hex). A manifest is accepted only
     *  when its signature verifies against one of these. */
    val RELEASE_KEYS = listOf(
        "27ef54588674c3391e660056d873b89136e75125b5a433de0747191baa94a10d",
    )

    class Refused(msg: String) : Exception(msg)

    // ---- parsed manifest ------------------------------------------------

    data class FwFile(
        val name: String, // bare file name as placed under uploadDir, e.g. "update.fuf"
        val size: Long,
        val sha256: String,
        val url: String
    )

    data class Release(
        val version: String,
        val tag: String,
        val target: String,
        val minApp: Int,
        val uploadDir: String,
        val start: String,
        val files: List<FwFile>
    ) {
        val manifest: FwFile? get() = files.firstOrNull { it.name == "update.fuf" }
        // Counts only files kept from the manifest.
        val totalBytes: Long get() = files.sumOf { it.size }
    }

    // ---- verification ---------------------------------------------------

    /** Raw Ed25519 check of [sig] over [msg] against any of [keys]. */
    fun signedBy(msg: ByteArray, sig: ByteArray, keys: List<String>): Boolean {
        // A key that fails to decode or verify counts as a non-match, so one malformed key does
        // not stop the others being tried.
        if (sig.size != 64 || keys.isEmpty()) return false
        return keys.any { key ->
            runCatching {
                val raw = hex(key)
                require(raw.size == 32)
                val v = Ed25519Signer()
                v.init(false, Ed25519PublicKeyParameters(raw, 0))
                v.update(msg, 0, msg.size)
                v.verifySignature(sig)
            }.getOrElse { false }
        }
    }

    /** Verify the manifest signature and parse it. Throws [Refused] with a
     *  human-readable reason on any failure. */
    fun verify(
        manifest: ByteArray,
        sig: ByteArray,
        keys: List<String> = RELEASE_KEYS,
        appVersionCode: Int = Int.MAX_VALUE
    ): Release {
        if (keys.isEmpty()) throw Refused("no release key is pinned in this app build")
        if (sig.size != 64) throw Refused("manifest is not signed")
        // The signature is checked over the raw bytes before any parsing, so every field read
        // below, including the signature block, is covered by it.
        if (!signedBy(manifest, sig, keys)) {
            throw Refused("manifest signature does not match the HONE release key")
        }
        val j = runCatching { JSONObject(String(manifest)) }
            .getOrElse { throw Refused("manifest is not JSON") }
        val signature = j.optJSONObject("signature")
        // A manifest with no signature object is refused, because the null result never equals
        // "ed25519"; only a missing alg defaults to ed25519.
        if (signature?.optString("alg", "ed25519") != "ed25519") {
            throw Refused("unsupported signature")
        }
        if (j.optString("target") != "f7") throw Refused("package is not for Flipper Zero (f7)")
        val version = j.optString("version")
        if (!version.matches(Regex("[0-9A-Za-z._-]{1,32}"))) throw Refused("bad version")
        val install = j.optJSONObject("install") ?: throw Refused("manifest has no install section")
        // Trailing slashes are trimmed so the start comparison below sees a single separator.
        val uploadDir = install.optString("rpc_upload_dir").trimEnd('/')
        val uploadFrom = install.optString("upload_from").let {
            // A slash is appended so the prefix strips cleanly: "fw" becomes "fw/", and path
            // "fw/update.fuf" yields the name "update.fuf". An empty value matches every path.
            if (it.isEmpty() || it.endsWith("/")) it else "$it/"
        }
        val start = install.optString("start")
        if (!uploadDir.matches(Regex("/ext/update/[A-Za-z0-9._-]{1,64}"))) {
            throw Refused("bad upload folder")
        }
        if (start != "$uploadDir/update.fuf") throw Refused("update must start from $uploadDir/update.fuf")
        val arr = j.optJSONArray("files") ?: throw Refused("manifest lists no files")
        // Every entry's path, hash and size are validated, including entries later skipped for
        // lying outside upload_from.
        val files = (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
            val p = o.getString("path")
            // Paths must be relative, without traversal, and from a safe character set.
            if (p.startsWith("/") || ".." in p || "\\" in p || !p.matches(Regex("[A-Za-z0-9._/-]{1,128}"))) {
                throw Refused("bad file path $p")
            }
            // Lowercased because sha256Hex produces lowercase hex and matches compares strings
            // exactly.
            val sha = o.getString("sha256").lowercase()
            val size = o.getLong("size")
            if (!sha.matches(Regex("[0-9a-f]{64}"))) throw Refused("bad hash for $p")
            if (size <= 0) throw Refused("bad size for $p")
            // Only files directly under upload_from are kept; their name is the path relative to it.
            if (!p.startsWith(uploadFrom)) return@mapNotNull null
            FwFile(p.removePrefix(uploadFrom).also {
                // A nested path such as "fw/sub/a.bin" is refused rather than skipped.
                if (it.isEmpty() || "/" in it) throw Refused("bad file path $p")
            }, size, sha, p)
        }
        val rel = Release(
            version, j.optString("tag", version), "f7",
            j.optInt("min_app", 0), uploadDir, start, files
        )
        if (rel.manifest == null) throw Refused("package has no update.fuf")
        // With the default appVersionCode of Int.MAX_VALUE this check never refuses.
        if (rel.minApp > appVersionCode) throw Refused("this firmware needs a newer HONE app")
        return rel
    }

    /** Size and SHA-256 check of file data against its manifest entry. */
    fun matches(f: FwFile, data: ByteArray): Boolean =
        data.size.toLong() == f.size && sha256Hex(data) == f.sha256

    fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    fun md5Hex(b: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Odd-length input leaves a one-digit final byte, and non-hex digits throw.
     */
    fun hex(s: String): ByteArray =
        s.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // ---- preflight ------------------------------------------------------

    /** Battery-or-cable gate. When the level is absent, only the charge
     *  state decides. */
    fun batteryOk(power: Map<String, String>): Pair<Boolean, Int?> {
        val level = (power["charge.level"] ?: power["charge_level"])?.toIntOrNull()
        val state = (power["charge.state"] ?: power["charge_state"] ?: "").lowercase()
        // && binds tighter than ||, so "Charging" counts as on cable and "Discharging" does not.
        val onCable = "charg" in state && "discharg" !in state || state == "charged"
        // The level is returned alongside the verdict even when the cable alone passes.
        return (level?.let { it >= 30 } == true || onCable) to level
    }

    fun versionOf(info: Map<String, String>): String? =
        info["firmware.version"] ?: info["firmware_version"] ?: info["firmware.branch"]

    /** True when the running firmware is HONE-patched (some branch/version
     *  field mentions "hone"). */
    fun isHone(info: Map<String, String>): Boolean =
        listOf("firmware.branch", "firmware.version", "firmware_version", "firmware.origin.fork")
            .any { info[it].orEmpty().contains("hone", ignoreCase = true) }
}
