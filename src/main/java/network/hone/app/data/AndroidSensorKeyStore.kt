/*
 * Keeps one Android Keystore signing key per sensor id and returns its raw public key as hex
 * together with a signing closure. getOrCreate maps the id to an alias, deletes a stored entry
 * whose certificate key is not a 44-byte Ed25519 SubjectPublicKeyInfo, generates a key pair when
 * none remains, then reads back the private key and certificate.
 */
package network.hone.app.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class AndroidSensorKeyStore(
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) },
) {
    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ED25519 = "Ed25519"
        private const val ALIAS_PREFIX = "hone.sensor.ed25519."

        // DER header of an X.509 SubjectPublicKeyInfo holding a 32-byte Ed25519 key.
        private val ED25519_X509_PREFIX = byteArrayOf(
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
        )

        /**
         * Accepts only a 44-byte encoding (12-byte header plus 32 key bytes) that starts with the
         * header; anything else throws IllegalArgumentException.
         */
        internal fun rawEd25519PublicKey(publicKey: PublicKey): ByteArray {
            val encoded = publicKey.encoded
            require(
                encoded.size == ED25519_X509_PREFIX.size + 32 &&
                    encoded.copyOfRange(0, ED25519_X509_PREFIX.size).contentEquals(ED25519_X509_PREFIX)
            ) {
                "AndroidKeyStore returned a non-Ed25519 public key"
            }
            return encoded.copyOfRange(ED25519_X509_PREFIX.size, encoded.size)
        }

        /**
         * Writes each byte as two hex digits, so the output is twice the input length.
         */
        private fun ByteArray.toHex(): String =
            joinToString(separator = "") { value -> "%02x".format(value) }

        internal fun aliasFor(sensorId: String): String {
            require(sensorId.isNotBlank()) { "sensorId must not be blank" }
            // Hex-encoding keeps the alias to hex characters for any id, e.g. "ab" gives UTF-8
            // bytes 0x61 0x62 and alias "hone.sensor.ed25519.6162".
            return ALIAS_PREFIX + sensorId.toByteArray(Charsets.UTF_8).toHex()
        }
    }

    fun getOrCreate(sensorId: String): DeviceSensorIdentity {
        val alias = aliasFor(sensorId)
        // Drop a stored entry whose public key is missing or not Ed25519.
        if (
            keyStore.containsAlias(alias) &&
            keyStore.getCertificate(alias)?.publicKey?.encoded?.let { encoded ->
                encoded.size != ED25519_X509_PREFIX.size + 32 ||
                    !encoded.copyOfRange(0, ED25519_X509_PREFIX.size).contentEquals(ED25519_X509_PREFIX)
            } != false
        ) {
            // Also runs when the certificate or public key is null, because the null-safe chain
            // then yields null, which is not false.
            keyStore.deleteEntry(alias)
        }

        // Covers both an unseen id and an entry just deleted above.
        if (!keyStore.containsAlias(alias)) {
            val generator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("ed25519"))
                    .setDigests(KeyProperties.DIGEST_NONE)
                    .build()
            )
            generator.generateKeyPair()
        }

        val privateKey = requireNotNull(keyStore.getKey(alias, null) as? PrivateKey) {
            "AndroidKeyStore did not return the sensor signing key"
        }
        val publicKey = requireNotNull(keyStore.getCertificate(alias)?.publicKey) {
            "AndroidKeyStore did not return the sensor public key"
        }
        val rawPublicKey = rawEd25519PublicKey(publicKey).toHex()

        return DeviceSensorIdentity(
            publicKeyHex = rawPublicKey,
            signer = { message ->
                Signature.getInstance(ED25519).run {
                    initSign(privateKey)
                    update(message)
                    sign()
                }
            },
        )
    }
}
