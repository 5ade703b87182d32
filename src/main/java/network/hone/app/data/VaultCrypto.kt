/*
 * Locks a 32-byte Ed25519 seed under a password and unlocks it again. seal derives a key from the
 * password and a random salt using Argon2id, then AES-GCM encrypts the seed. The 61-byte header is
 * authenticated as AAD, so changing any header byte makes decryption fail. open reads the cost
 * settings and salt back from that header, decrypts, and checks the seed against the public key
 * stored in the header. wrap and unwrap add an outer AES-GCM layer with caller-supplied ciphers,
 * and outerIv builds the decrypt parameters for unwrap. signOnce opens, signs and wipes the seed
 * in one call.
 */
package network.hone.app.data

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.math.ec.rfc8032.Ed25519

object VaultCrypto {

    class WrongPassword : Exception("wrong password")
    class Tampered : Exception("vault data was changed or damaged")

    private val MAGIC = byteArrayOf(0x48, 0x56, 0x32) // "HV2"
    private const val VERSION: Byte = 2
    /**
     * Header size is 3 magic + 1 version + 4 memKiB + 4 iterations + 1 lanes + 16 salt + 32 public
     * key = 61, the layout written by header().
     */
    private const val HEADER = 61
    private const val SALT = 16
    private const val IV = 12
    private const val TAG_BITS = 128

    private val OUTER_AAD = "hone.vault.outer.v2".toByteArray()

    // Argon2id cost parameters stored in the vault header.
    data class Kdf(
        val memKiB: Int = 65536,
        val iterations: Int = 3,
        val lanes: Int = 1,
    ) {
        // Memory must be at least 8 KiB per lane, so lanes = 4 needs memKiB ≥ 32. Argon2 has this
        // minimum.
        init { require(memKiB >= lanes * 8 && iterations >= 1 && lanes in 1..16) }
    }

    internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    // Trims and lowercases the input, then requires exactly 64 hex characters.
    fun parseSeedHex(hex: String): ByteArray {
        val h = hex.trim().lowercase()
        require(h.matches(Regex("[0-9a-f]{64}"))) { "Expected 64 hex characters (0-9, a-f); got ${h.length}" }
        // Each output byte packs two hex digits, high nibble first. For example, "a3" gives (10
        // shl 4) or 3 = 0xa3.
        return ByteArray(32) { ((Character.digit(h[it * 2], 16) shl 4) or Character.digit(h[it * 2 + 1], 16)).toByte() }
    }

    fun pubOf(seed: ByteArray): String {
        require(seed.size == 32)
        val pub = ByteArray(32)
        Ed25519.generatePublicKey(seed, 0, pub, 0)
        return pub.toHex()
    }

    // Returns an error message when the seed's public key does not match the key read from the
    // chain, or null when it does.
    fun checkAgainstChain(seed: ByteArray, chainPub: String?): String? =
        if (chainPub.isNullOrBlank()) "Could not read the account's active key from the chain; not imported"
        else if (pubOf(seed) != chainPub.trim().lowercase()) {
            "This is not the account's active key (public key does not match the chain); not imported"
        } else null

    // Strict UTF-8 encoding; wipes the encoder's backing array after copying the bytes out.
    fun utf8(password: CharArray): ByteArray {
        val bb = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
        val out = ByteArray(bb.remaining()); bb.get(out)
        // Wiping happens only when the encoder's buffer exposes a backing array. The returned copy
        // is the caller's to wipe.
        if (bb.hasArray()) bb.array().fill(0)
        return out
    }

    private fun derive(password: CharArray, salt: ByteArray, kdf: Kdf): ByteArray {
        val pw = utf8(password)
        try {
            val p = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt).withMemoryAsKB(kdf.memKiB).withIterations(kdf.iterations).withParallelism(kdf.lanes).build()
            val key = ByteArray(32)
            Argon2BytesGenerator().apply { init(p) }.generateBytes(pw, key)
            return key
        } finally { pw.fill(0) }
    }

    /**
     * Lanes are stored as one byte, which is enough because Kdf limits them to 1..16.
     */
    private fun header(kdf: Kdf, salt: ByteArray, pub: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER).put(MAGIC).put(VERSION)
            .putInt(kdf.memKiB).putInt(kdf.iterations).put(kdf.lanes.toByte())
            .put(salt).put(pub).array()

    fun seal(seed: ByteArray, password: CharArray, kdf: Kdf = Kdf(), rnd: SecureRandom = SecureRandom()): ByteArray {
        require(seed.size == 32)
        val salt = ByteArray(SALT).also(rnd::nextBytes)
        val iv = ByteArray(IV).also(rnd::nextBytes)
        val pub = ByteArray(32).also { Ed25519.generatePublicKey(seed, 0, it, 0) }
        val header = header(kdf, salt, pub)
        val key = derive(password, salt, kdf)
        try {
            val enc = Cipher.getInstance("AES/GCM/NoPadding")
            enc.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            enc.updateAAD(header)
            // The blob is header, then the 12-byte IV, then the ciphertext with its 16-byte tag
            // appended. For a 32-byte seed that is 61 + 12 + 48 = 121 bytes.
            return header + iv + enc.doFinal(seed) // tag rides at the end
        } finally { key.fill(0) }
    }

    fun pubOfBlob(blob: ByteArray): String {
        // 121 bytes is the smallest possible well-formed blob: header, IV, a 32-byte seed and a
        // 16-byte tag.
        if (blob.size < HEADER + IV + 32 + 16 || !blob.copyOfRange(0, 3).contentEquals(MAGIC) || blob[3] != VERSION)
            throw Tampered()
        // The public key starts at offset 29, after 3 + 1 + 4 + 4 + 1 + 16 header bytes.
        return blob.copyOfRange(29, 61).toHex()
    }

    fun open(blob: ByteArray, password: CharArray): ByteArray {
        val expectedPub = pubOfBlob(blob)
        // This view starts after magic and version, so it reads memKiB, iterations and lanes in
        // the order header() wrote them.
        val bb = ByteBuffer.wrap(blob, 4, 57)
        // If Kdf's require fails on stored values, the blob is reported as Tampered.
        val kdf = runCatching { Kdf(bb.int, bb.int, bb.get().toInt()) }.getOrElse { throw Tampered() }
        // Reject header parameters outside the accepted range before deriving from numbers
        // embedded in the file.
        if (kdf.memKiB > 1024*1024 || kdf.iterations > 64) throw Tampered()
        // The salt occupies offsets 13 to 29, right after the lanes byte.
        val salt = blob.copyOfRange(13, 29)
        val header = blob.copyOfRange(0, HEADER)
        val iv = blob.copyOfRange(HEADER, HEADER + IV)
        val key = derive(password, salt, kdf)
        val seed = try {
            val dec = Cipher.getInstance("AES/GCM/NoPadding")
            dec.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            dec.updateAAD(header)
            dec.doFinal(blob, HEADER + IV, blob.size - HEADER - IV)
        } catch (_: AEADBadTagException) { throw WrongPassword() }
        finally { key.fill(0) }
        // The decrypted seed must match the public key stored in the header.
        if (seed.size != 32 || pubOf(seed) != expectedPub) {
            // The decrypted bytes are zeroed before throwing, so a mismatched seed is not left in
            // memory.
            seed.fill(0)
            throw Tampered()
        }
        return seed
    }

    /**
     * The caller must have already initialised encrypt for AES-GCM. Its nonce is prefixed to the
     * output so unwrap can find it.
     */
    fun wrap(encrypt: Cipher, inner: ByteArray): ByteArray {
        encrypt.updateAAD(OUTER_AAD)
        val ct = encrypt.doFinal(inner)
        val iv = encrypt.iv
        require(iv.size == IV)
        return iv + ct
    }

    /** GCM parameters for the 12-byte nonce at the start of an outer blob. */
    fun outerIv(outer: ByteArray): GCMParameterSpec {
        // An outer blob needs at least the 12-byte nonce and a 16-byte tag.
        if (outer.size < IV + 16) throw Tampered()
        return GCMParameterSpec(TAG_BITS, outer, 0, IV)
    }

    /**
     * decrypt must be initialised with outerIv(outer) for the same blob. A bad tag becomes
     * Tampered, not WrongPassword.
     */
    fun unwrap(decrypt: Cipher, outer: ByteArray): ByteArray = try {
        decrypt.updateAAD(OUTER_AAD)
        decrypt.doFinal(outer, IV, outer.size - IV)
    } catch (_: AEADBadTagException) { throw Tampered() }

    // Decrypt -> sign -> wipe. Returns (sigHex, pubHex), with pub derived from the seed.
    // seedSpy, if given, receives the live seed buffer before it is wiped.
    fun signOnce(inner: ByteArray, password: CharArray, message: ByteArray,
                 seedSpy: ((ByteArray) -> Unit)? = null): Pair<String, String> {
        val seed = open(inner, password)
        try {
            // seedSpy runs inside the try block, so the seed is still wiped if it throws.
            seedSpy?.invoke(seed)
            val pub = ByteArray(32); Ed25519.generatePublicKey(seed, 0, pub, 0)
            val sig = ByteArray(64)
            Ed25519.sign(seed, 0, pub, 0, message, 0, message.size, sig, 0)
            return sig.toHex() to pub.toHex()
        } finally { seed.fill(0) }
    }

    /**
     * Malformed hex or wrong key or signature lengths throw inside runCatching and are reported as
     * false.
     */
    fun verify(pubHex: String, message: ByteArray, sigHex: String): Boolean =
        runCatching { Ed25519.verify(sigHex.hexBytes(), 0, pubHex.hexBytes(), 0, message, 0, message.size) }.getOrDefault(false)

    /**
     * Every two characters become one byte. With an odd length, the last character is ignored.
     */
    internal fun String.hexBytes() = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
