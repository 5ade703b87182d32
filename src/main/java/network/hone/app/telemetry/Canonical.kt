package network.hone.app.telemetry

import network.hone.app.raw.RawFmt
import network.hone.app.sightings.hex
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Canonical JSON (sorted keys, compact; RawFmt's writer) and the Ed25519 signatures over it.
 * An envelope carries the exact signed payload text, the key type that signed it, the public key
 * and the signature.
 */
object Canonical {
    fun encode(v: Any?): String = RawFmt.json(v)

    fun hex(b: ByteArray): String = b.hex()

    fun pubOf(seed: ByteArray): ByteArray =
        ByteArray(Ed25519.PUBLIC_KEY_SIZE).also { Ed25519.generatePublicKey(seed, 0, it, 0) }

    fun sign(seed: ByteArray, msg: String): ByteArray {
        val m = msg.toByteArray(Charsets.UTF_8)
        val sig = ByteArray(Ed25519.SIGNATURE_SIZE)
        Ed25519.sign(seed, 0, pubOf(seed), 0, m, 0, m.size, sig, 0)
        return sig
    }

    fun envelope(payload: String, keyType: String, seed: ByteArray): Map<String, Any> = mapOf(
        "payload" to payload,
        "key_type" to keyType,
        "pub" to hex(pubOf(seed)),
        "sig" to hex(sign(seed, payload)),
    )
}
