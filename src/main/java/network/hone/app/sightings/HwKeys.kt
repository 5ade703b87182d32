/*
 * Keeps an RSA wrap key in the Android Keystore, exports its certificate chain and identity as
 * JSON, and imports a JSON bundle of wrapped per-device seeds that the Keystore unwraps with that
 * key. Callers must run ensureWrapKey or export before importBundle, because info() throws while
 * no wrap key exists. importBundle checks the bundle's hw_key against the local key, stores the
 * seeds and then writes grant metadata to a private file. shareKey later derives per-period keys
 * by HMAC with a stored seed, selfTest replays vectors kept in that metadata, and forgetGrant
 * removes seeds and metadata. The state these methods share is the Keystore alias namespace plus
 * the metadata file.
 */
package network.hone.app.sightings

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.WrappedKeyEntry
import android.util.Base64
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * `find_grant` import: the per-device share seeds are imported into AndroidKeyStore as
 * wrapped keys, unwrapped there by a hardware RSA wrap key, and only ever used through
 * Keystore HMAC operations. The selftest vectors in the grant check the derivation.
 */
object HwKeys {
    /**
     * Single alias for the wrap key; info, export and importBundle all look the key up under this
     * name.
     */
    const val WRAP_ALIAS = "hone.find.wrap.v1"
    private const val SEED_PREFIX = "hone.find.seed."
    const val EXPORT_FILE = "hone-hwkey.json"
    const val BUNDLE_FILE = "hone-grant.json"
    private const val TAG = "HoneSight"
    /**
     * Each call returns a freshly loaded AndroidKeyStore handle; load(null) must run before any
     * lookup.
     */
    private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Grant metadata lives in app-private storage, apart from the external-directory bundle that
     * importBundle deletes.
     */
    private fun meta(ctx: Context) = File(ctx.filesDir, "hone-node/find_grant.json")

    /**
     * The attestation challenge is SHA-256 of "hone-find-v1|account|devicePub", so a different
     * account or device key gives a different challenge.
     */
    fun challenge(account: String, devicePub: String): ByteArray =
        IdKeys.sha256("hone-find-v1|$account|$devicePub".toByteArray())

    /**
     * Device ids are cut to 32 characters, so two ids sharing their first 32 characters and
     * generation share one alias; device "abc", generation 2 gives SEED_PREFIX + "abc.g2".
     */
    fun seedAlias(device: String, g: Int) = SEED_PREFIX + device.take(32) + ".g" + g

    // ---- the wrap key ----

    /** RSA-2048 wrap key; StrongBox preferred, TEE fallback. */
    @Synchronized
    fun ensureWrapKey(ctx: Context, account: String): Info {
        // A key is generated only when none exists, so later calls reuse it and the account only
        // shapes the first attestation.
        if (!ks().containsAlias(WRAP_ALIAS)) {
            if (Build.VERSION.SDK_INT >= 28 &&
                ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            ) {
                // A StrongBox failure falls back to TEE; a TEE failure propagates to the caller.
                runCatching { generateWrapKey(account, ctx, true) }.onFailure {
                    Log.w(TAG, "StrongBox wrap key failed, using TEE")
                    generateWrapKey(account, ctx, false)
                }
            } else generateWrapKey(account, ctx, false)
        }
        // The result comes from the stored key, so the reported level shows where the key actually
        // lives, not which branch ran.
        return info()
    }

    /** Generates the RSA-2048 wrap key, attested against the account and device key. */
    private fun generateWrapKey(account: String, context: Context, strongBox: Boolean): KeyPair {
        val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        // Wrap purpose with OAEP and SHA-256 matches the "RSA/ECB/OAEPPadding" transformation that
        // importBundle passes to WrappedKeyEntry.
        val spec = KeyGenParameterSpec.Builder(
            WRAP_ALIAS, KeyProperties.PURPOSE_WRAP_KEY,
        )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setAttestationChallenge(challenge(account, RoleKeys.devicePub(context).hex()))
            .apply { if (strongBox && Build.VERSION.SDK_INT >= 28) setIsStrongBoxBacked(true) }
            .build()
        kpg.initialize(spec)
        return kpg.generateKeyPair()
    }

    data class Info(
        val securityLevel: String,
        val strongBox: Boolean,
        val spki: ByteArray,
        val hwKey: String,
    )

    fun info(): Info {
        val store = ks()
        /**
         * Throws when no wrap key exists.
         */
        val cert = store.getCertificate(WRAP_ALIAS) ?: error("no hardware key yet")
        // Read back where the stored key actually lives
        val key = store.getKey(WRAP_ALIAS, null) as PrivateKey
        val kf = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        val ki = kf.getKeySpec(key, KeyInfo::class.java)
        /**
         * Only API 31 and later give the exact level; older versions report just "tee" or
         * "software", so "strongbox" and strongBox=true appear only on 31+.
         */
        val level = if (Build.VERSION.SDK_INT >= 31) when (ki.securityLevel) {
            KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
            KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
            KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
            else -> "unknown"
        } else if (ki.isInsideSecureHardware) "tee" else "software"
        val spki = cert.publicKey.encoded
        /**
         * hwKey is the hex SHA-256 of the public key's SPKI encoding, the value an import bundle
         * must carry in hw_key.
         */
        return Info(level, level == "strongbox",
            spki, IdKeys.sha256(spki).hex())
    }

    fun export(ctx: Context, account: String): File {
        val i = ensureWrapKey(ctx, account)
        // The certificate chain carries the attestation; each certificate is Base64-encoded
        // without line breaks.
        val chain = ks().getCertificateChain(WRAP_ALIAS)
        val j = JSONObject()
            .put("v", 1)
            .put("account", account)
            .put("device", RoleKeys.devicePub(ctx).hex())
            .put("package", ctx.packageName)
            .put("security_level", i.securityLevel)
            .put("hw_key", i.hwKey)
            .put("wrap_spki", Base64.encodeToString(i.spki, Base64.NO_WRAP))
            .put("chain", JSONArray(chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }))
            .put("sdk", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
        // Written to the app-specific external directory, replacing any earlier export.
        val f = File(ctx.getExternalFilesDir(null), EXPORT_FILE)
        f.writeText(j.toString(2))
        return f
    }

    /** Imports each device's wrapped seed into the Keystore under its seed alias, records
     *  the grant metadata and deletes the bundle file. */
    @Synchronized
    fun importBundle(ctx: Context, file: File = File(ctx.getExternalFilesDir(null), BUNDLE_FILE)): String {
        // A missing bundle returns a message rather than throwing; malformed JSON or a hw_key
        // mismatch does throw.
        if (!file.exists()) return "no ${file.name} in ${file.parent}"
        val b = JSONObject(file.readText())
        val i = info()
        // Rejects a bundle made for another wrap key before any Keystore entry changes.
        require(b.getString("hw_key") == i.hwKey) { "bundle is for another phone's hardware key" }

        val k = ks()
        val param = KeyGenParameterSpec.Builder(
            WRAP_ALIAS, KeyProperties.PURPOSE_WRAP_KEY,
        )
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).build()
        val devs = b.getJSONArray("devices")
        val out = JSONArray()
        for (j in 0 until devs.length()) {
            val o = devs.getJSONObject(j)
            val device = o.getString("device")
            // A missing generation defaults to 0.
            val g = o.optInt("generation", 0)
            // An existing entry under the alias is replaced; each generation gets its own alias.
            val alias = seedAlias(device, g)
            if (k.containsAlias(alias)) k.deleteEntry(alias)
            // The Keystore unwraps this blob with the wrap key itself; the unwrapped seed is not
            // handed back to the app.
            val wrapper = Base64.decode(o.getString("wrapped"), Base64.DEFAULT)
            // If this throws for some device, the seeds already stored stay, no metadata is
            // written and the bundle file is kept.
            k.setEntry(
                alias,
                WrappedKeyEntry(wrapper, WRAP_ALIAS, "RSA/ECB/OAEPPadding", param),
                null,
            )
            out.put(JSONObject().put("device", device).put("generation", g)
                .put("label", o.optString("label")))
        }
        // Only device, generation and label are recorded per device; dry_run defaults to false.
        val meta = JSONObject()
            .put("owner", b.getString("owner"))
            .put("hw_key", i.hwKey)
            .put("dry_run", b.optBoolean("dry_run", false))
            .put("grant", b.optJSONObject("grant"))
            .put("devices", out)
            .put("imported_ms", System.currentTimeMillis())
        b.optJSONObject("selftest")?.let { meta.put("selftest", it) }
        // Metadata is written before the bundle is deleted, so a failed write leaves the bundle in
        // place for another try.
        meta(ctx).apply { parentFile?.mkdirs() }.writeText(meta.toString())
        file.delete()
        Log.i(TAG, "find grant imported: ${out.length()} device seed(s) into ${i.securityLevel}")
        return "imported ${out.length()} device seed(s) into ${i.securityLevel}" +
            if (meta.optBoolean("dry_run")) " (TEST grant)" else ""
    }

    /**
     * Any read or parse failure, including a missing file, yields null.
     */
    fun grant(ctx: Context): JSONObject? =
        runCatching { JSONObject(meta(ctx).readText()) }.getOrNull()

    /** The granted devices. */
    data class Granted(val device: String, val generation: Int, val label: String)
    fun granted(ctx: Context): List<Granted> =
        grant(ctx)?.optJSONArray("devices")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map {
                // A missing generation becomes 0 and a missing label an empty string.
                Granted(it.getString("device"), it.optInt("generation"), it.optString("label"))
            }
        } ?: emptyList()

    /** The granting account's name, or null if the grant records none. */
    fun owner(ctx: Context): String? =
        grant(ctx)?.optString("owner")?.takeIf { it.isNotEmpty() }

    // ---- derivation, INSIDE the box ----

    /**
     * HMAC-SHA256(seed, "hone-share"‖period_be‖0x01), computed with the Keystore seed key.
     * Null if no seed is stored for this device and generation.
     */
    fun shareKey(device: String, generation: Int, period: Int): ByteArray? {
        // Returns null when there is no entry, or when the entry is not a secret key.
        val seed = (ks().getKey(seedAlias(device, generation), null) as? SecretKey) ?: return null
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(seed)
        mac.update("hone-share".toByteArray(Charsets.US_ASCII))
        // The period is encoded as 4 big-endian bytes, ByteBuffer's default order; period 1
        // becomes 00 00 00 01.
        mac.update(ByteBuffer.allocate(4).putInt(period).array())
        // A trailing 0x01 byte ends the HMAC input.
        mac.update(byteArrayOf(0x01))
        return mac.doFinal()
    }

    fun hasSeed(device: String, generation: Int): Boolean =
        ks().containsAlias(seedAlias(device, generation))

    /** "Forget this grant": deletes all share seeds and the grant metadata. */
    fun forgetGrant(ctx: Context) {
        ks().apply {
            // Aliases are copied to a list before deletion; every seed for every device and
            // generation goes, while the wrap key stays.
            aliases().toList().filter { it.startsWith(SEED_PREFIX) }.forEach { deleteEntry(it) }
        }
        meta(ctx).delete()
    }

    /** Self-test against the grant's vectors: returns (matching lids, total lids,
        decrypted sighting plaintext or null). */
    fun selfTest(ctx: Context): Triple<Int, Int, String?> {
        // Throws if there is no grant or it has no self-test vectors.
        val st = grant(ctx)?.optJSONObject("selftest") ?: error("no self-test vectors in this grant")
        val device = st.getString("device")
        val gen = st.optInt("generation")
        val vs = st.getJSONArray("lids")
        // Share keys cached per period; zero-filled in finally.
        val cache = HashMap<Int, ByteArray>()
        var ok = 0
        try {
            for (j in 0 until vs.length()) {
                val v = vs.getJSONObject(j)
                val w = v.getLong("w")
                // Vectors in the same period reuse one share key; two windows with equal
                // IdKeys.period call shareKey only once.
                val key = cache.getOrPut(IdKeys.period(w)) {
                    shareKey(device, gen, IdKeys.period(w)) ?: error("seed not in hardware")
                }
                val d = IdKeys.windowKey(key, w)
                // A vector counts as matching when the derived lid's hex equals its "lid" string.
                if (d.lid.hex() == v.getString("lid")) ok++
                d.sk.fill(0)
            }
            // Stays null when there is no sighting vector or IdKeys.open returns null.
            var plain: String? = null
            st.optJSONObject("sighting")?.let { s ->
                val w = s.getLong("w")
                val key = cache.getOrPut(IdKeys.period(w)) { shareKey(device, gen, IdKeys.period(w))!! }
                val d = IdKeys.windowKey(key, w)
                plain = IdKeys.open(d.sk, d.pk, "hone-sighting-v1",
                    Base64.decode(s.getString("blob"), Base64.DEFAULT), d.lid)?.toString(Charsets.UTF_8)
                d.sk.fill(0)
            }
            return Triple(ok, vs.length(), plain)
        } finally {
            // Runs even when a lookup or derivation throws, so every cached share key is
            // zero-filled.
            cache.values.forEach { it.fill(0) }
        }
    }
}
