/*
 * Derives a chain of keys from a private key and a device public key: a seed per device and
 * generation, a share key per UTC calendar month, and, for each 15-minute window, an X25519 key
 * pair with a 16-byte lookup id and a 2-byte tag. Callers get a window from window(), map it to
 * its month with period(), and pass that month's share key to windowKey. windowKeyFromSeed does
 * both steps. seal and open form an X25519, HKDF and AES-GCM sealed box, and Ed25519 keys can be
 * converted to X25519 form.
 */
package network.hone.app.sightings

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Device IDs KEM: deterministic per-share window keys + ECIES. */
object IdKeys {
    /**
     * Window length in seconds. 900 divides a day's 86400 seconds, so every UTC month starts on a
     * window boundary.
     */
    const val WINDOW_S = 900L
    private val rnd = SecureRandom()

    /**
     * Example: nowMs 1_800_000 gives 1800 seconds, which is window 2.
     */
    fun window(nowMs: Long = System.currentTimeMillis()): Long = Math.floorDiv(nowMs / 1000, WINDOW_S)
    fun period(window: Long): Int {
        val d = java.time.Instant.ofEpochMilli(windowStartMs(window))
            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
        // Counts months from year 0 as year*12 plus the zero-based month. periodWindows undoes
        // this with floorDiv and floorMod.
        return d.year * 12 + (d.monthValue - 1)
    }

    fun periodWindows(period: Int): LongRange {
        val y = Math.floorDiv(period, 12)
        val m = Math.floorMod(period, 12) + 1
        val start = java.time.LocalDate.of(y, m, 1)
            .atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond()
        val end = java.time.LocalDate.of(y, m, 1).plusMonths(1)
            .atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond()
        // Half-open range from the month's first window up to the next month's first window, so
        // consecutive periods tile without overlap.
        return (start / WINDOW_S) until (end / WINDOW_S)
    }

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        // An empty key becomes 32 zero bytes, which lets hkdf and seedPrk be called with an empty
        // salt.
        mac.init(javax.crypto.spec.SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
        for (p in parts) mac.update(p)
        return mac.doFinal()
    }

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int = 32): ByteArray {
        val prk = hmac(salt, ikm)
        val okm = ByteArray(len)
        var t = ByteArray(0); var off = 0; var i = 1
        while (off < len) {
            // Expand step: each block is HMAC(prk, previous block, info, counter byte starting at
            // 1). Blocks are copied until len bytes are filled, so len 2 uses one truncated block.
            t = hmac(prk, t, info, byteArrayOf(i.toByte())); val n = minOf(t.size, len - off)
            System.arraycopy(t, 0, okm, off, n); off += n; i++
        }
        return okm
    }

    fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b)
    private fun be64(v: Long) = java.nio.ByteBuffer.allocate(8).putLong(v).array()
    private fun be32(v: Int) = java.nio.ByteBuffer.allocate(4).putInt(v).array()

    // --- ED25519-SEED-BASED IDENTITY ---
    private fun s(x: String) = x.toByteArray(Charsets.US_ASCII)

    // HKDF-SHA256 over the Hide private key, EMPTY salt
    fun deviceSeed(hidePriv: ByteArray, devicePub: ByteArray): ByteArray =
        hkdf(hidePriv, ByteArray(0), s("hone-id-seed") + devicePub)

    // Generation-scoped seed: g=0 derives byte-identically to deviceSeed; g>0 appends Int32BE(g)
    // to the info.
    fun deviceSeed(hidePriv: ByteArray, devicePub: ByteArray, generation: Int): ByteArray =
        if (generation == 0) deviceSeed(hidePriv, devicePub) else
            hkdf(hidePriv, ByteArray(0), s("hone-id-seed") + devicePub + be32(generation))

    fun seedPrk(seed: ByteArray): ByteArray = hmac(ByteArray(0), seed)  // PRK = HMAC(salt=zeros, ikm=seed)

    /**
     * Equals shareKey(seed, period) when prk comes from seedPrk(seed). A 32-byte output needs only
     * the first expand block, whose previous block is empty, so one PRK can be reused across many
     * periods.
     */
    fun shareKeyFromPrk(prk: ByteArray, period: Int): ByteArray =
        hmac(prk, s("hone-share"), be32(period), byteArrayOf(1))   // single expand block from a precomputed PRK

    fun shareKey(seed: ByteArray, period: Int): ByteArray =
        hkdf(seed, ByteArray(0), s("hone-share") + be32(period))

    fun windowKey(shareK: ByteArray, window: Long): WindowKey {
        val sk = hkdf(shareK, ByteArray(0), s("hone-pkw") + be64(window))
        val pub = ByteArray(32); org.bouncycastle.math.ec.rfc7748.X25519.scalarMultBase(sk, 0, pub, 0)
        // The secret and the 2-byte tag come from the same share key under separate info labels,
        // each ending in the window number. The lid is hashed from the public key.
        return WindowKey(window, sk, pub, lid(pub), hkdf(shareK, ByteArray(0), s("hone-tag") + be64(window), 2))
    }

    /**
     * Every window in one UTC month uses the same share key.
     */
    fun windowKeyFromSeed(seed: ByteArray, window: Long): WindowKey =
        windowKey(shareKey(seed, period(window)), window)

    class WindowKey(val window: Long, val sk: ByteArray, val pk: ByteArray, val lid: ByteArray, val tag: ByteArray)

    fun lid(pk: ByteArray): ByteArray = sha256(pk).copyOf(16)

    fun windowStartMs(w: Long): Long = w * WINDOW_S * 1000

    // --- X25519 ECIES ---
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Output is the ephemeral public key (32 bytes), the nonce (12) and the ciphertext with its
     * 16-byte tag. The AES key is HKDF over the shared secret with salt ePub||pk, so open needs
     * the same recipient pk, info and aad. A rejected agreement makes require throw
     * IllegalArgumentException.
     */
    fun seal(pk: ByteArray, info: String, pt: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        val e = ByteArray(32); rnd.nextBytes(e)
        val ePub = ByteArray(32); org.bouncycastle.math.ec.rfc7748.X25519.scalarMultBase(e, 0, ePub, 0)
        val dh = ByteArray(32)
        require(org.bouncycastle.math.ec.rfc7748.X25519.calculateAgreement(e, 0, pk, 0, dh, 0)) { "bad public key" }
        val key = hkdf(dh, ePub + pk, s(info))
        val nonce = ByteArray(12); rnd.nextBytes(nonce)
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, nonce))
        c.updateAAD(aad); return ePub + nonce + c.doFinal(pt)  // tag appended by doFinal (16B)
    }

    /**
     * Returns null instead of throwing when the blob is shorter than the 60-byte minimum, the
     * agreement fails, or GCM authentication fails. pk is the recipient's own public key and is
     * needed to rebuild the salt.
     */
    fun open(sk: ByteArray, pk: ByteArray, info: String, blob: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? {
        if (blob.size < 32 + 12 + 16) return null
        val ePub = blob.copyOfRange(0, 32)
        val dh = ByteArray(32)
        if (!org.bouncycastle.math.ec.rfc7748.X25519.calculateAgreement(sk, 0, ePub, 0, dh, 0)) return null
        val key = hkdf(dh, ePub + pk, s(info))
        return runCatching {
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, blob.copyOfRange(32, 44)))
            c.updateAAD(aad); c.doFinal(blob, 44, blob.size - 44)  // throws on bad tag
        }.getOrNull()
    }

    // --- Ed25519 -> X25519 ---
    fun ed25519Pub(priv: ByteArray): ByteArray =
        org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(priv, 0).generatePublicKey().encoded

    private val P = java.math.BigInteger.ONE.shiftLeft(255).subtract(java.math.BigInteger.valueOf(19))

    fun edPubToX(edPub: ByteArray): ByteArray {
        // Clears the top bit of the last byte, reads y little-endian, then computes u = (1 + y) /
        // (1 - y) mod P.
        val b = edPub.copyOf(); b[31] = (b[31].toInt() and 0x7f).toByte()
        val y = java.math.BigInteger(1, b.reversedArray())
        val u = (java.math.BigInteger.ONE.add(y)).multiply((java.math.BigInteger.ONE.subtract(y)).mod(P).modInverse(P)).mod(P)
        // BigInteger.toByteArray may add a leading sign byte, so the low 32 bytes are kept, short
        // values are left-padded, and the result is reversed to little-endian.
        var bigEndian = u.toByteArray(); if (bigEndian.size > 32) bigEndian = bigEndian.copyOfRange(bigEndian.size - 32, bigEndian.size)
        val pad = ByteArray(32 - bigEndian.size); return (pad + bigEndian).reversedArray()
    }

    @Throws(NoSuchAlgorithmException::class)
    fun edPrivToX(edPriv: ByteArray): ByteArray {
        // Takes the first 32 bytes of SHA-512 of the Ed25519 seed, unclamped. xPub and the X25519
        // calls take it as a scalar.
        val h = java.security.MessageDigest.getInstance("SHA-512").digest(edPriv)
        return h.copyOf(32)
    }

    fun xPub(sk: ByteArray): ByteArray {
        val pub = ByteArray(32); org.bouncycastle.math.ec.rfc7748.X25519.scalarMultBase(sk, 0, pub, 0); return pub
    }
}
