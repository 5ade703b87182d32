package network.hone.app.telemetry

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Small secrets sealed at rest under an Android Keystore AES key, one key per label. A blob is
 * the 12-byte nonce then the AES-GCM ciphertext and tag, with the label as associated data.
 */
object Vault {
    private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun key(label: String, create: Boolean): SecretKey? {
        (ks().getKey(label, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(label, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    @Synchronized
    fun seal(label: String, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(label, create = true))
        c.updateAAD(label.toByteArray())
        val ct = c.doFinal(plain)
        return c.iv + ct
    }

    /** Null when there is no key for [label] or the blob doesn't open under it. */
    fun open(label: String, blob: ByteArray): ByteArray? = runCatching {
        val k = key(label, create = false) ?: return null
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, blob, 0, 12))
        c.updateAAD(label.toByteArray())
        c.doFinal(blob, 12, blob.size - 12)
    }.getOrNull()
}
