// Stands in for Android's "AndroidKeyStore" JCA provider, which the JVM under Robolectric lacks:
// an in-memory KeyStore plus an AES KeyGenerator that files each key under its
// KeyGenParameterSpec alias. Keys are plain AES keys used through the JVM's own Cipher.
// RSA wrap keys: a KeyPairGenerator keeping the pair under its alias with a one-certificate chain
// (a stand-in certificate carrying the public key, not a real attestation chain), a KeyFactory
// that reads back a software KeyInfo, and import of a WrappedKeyEntry (Android's SecureKeyWrapper:
// the transport key under RSA-OAEP, the key under AES-GCM with its description as AAD).
package network.hone.standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.WrappedKeyEntry
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.security.spec.MGF1ParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject

/**
 * Generated or imported keys go into two shared maps that Store reads by alias. Unlike Android,
 * nothing enforces a spec's purposes, modes, padding or user authentication, and each key's bytes
 * can be read.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        put("KeyFactory.RSA", RsaKeyInfo::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, Key>()
        val chains = ConcurrentHashMap<String, Array<Certificate>>()

        /** Registers a fresh, empty store (each Robolectric sandbox loads its own copy). */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
            chains.clear()
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns the key object itself, with readable bytes, where Android gives opaque keys
         * whose getEncoded is null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = chains[alias]
        override fun engineGetCertificate(alias: String): Certificate? = chains[alias]?.first()
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * The chain argument is dropped, so a key set this way has no certificate, unlike Android,
         * which keeps a private key's chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * Android's keystore accepts trusted-certificate entries; this one throws.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); chains.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            if (entry !is WrappedKeyEntry) return super.engineSetEntry(alias, entry, protParam)
            // SecureKeyWrapper ::= SEQUENCE { version, encryptedTransportKey, iv, keyDescription, encryptedKey, tag }
            val w = ASN1Sequence.getInstance(entry.wrappedKeyBytes)
            fun octets(i: Int) = ASN1OctetString.getInstance(w.getObjectAt(i)).octets
            val rsa = Cipher.getInstance(entry.transformation)
            rsa.init(Cipher.DECRYPT_MODE, keys[entry.wrappingKeyAlias] as PrivateKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
            val description = w.getObjectAt(3).toASN1Primitive()
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(rsa.doFinal(octets(1)), "AES"), GCMParameterSpec(128, octets(2)))
            gcm.updateAAD(description.getEncoded("DER"))
            val key = gcm.doFinal(octets(4) + octets(5))
            // KeyDescription ::= SEQUENCE { keyFormat, AuthorizationList }; algorithm is tag [2], 128 = HMAC.
            val algorithm = ASN1Sequence.getInstance(ASN1Sequence.getInstance(description).getObjectAt(1))
                .map { it as ASN1TaggedObject }.firstOrNull { it.tagNo == 2 }
                ?.let { ASN1Integer.getInstance(it.explicitBaseObject).intValueExact() }
            // Android also imports AES, EC and RSA keys; here anything but HMAC is refused, and
            // the digest is always SHA-256.
            if (algorithm != 128) throw java.security.KeyStoreException("the stand-in imports HMAC keys only")
            keys[alias] = SecretKeySpec(key, "HmacSHA256")
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(if (s.keySize > 0) s.keySize else 2048) }.generateKeyPair()
            keys[s.keystoreAlias] = pair.private
            chains[s.keystoreAlias] = arrayOf(StandInCertificate(pair.public))
            return pair
        }
    }

    /** Carries the public key; its encoding is the key's SubjectPublicKeyInfo. */
    class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey(): PublicKey = key
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("stand-in certificate")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("stand-in certificate")
        override fun toString() = "stand-in certificate for an RSA key"
    }

    /** Reads back a key's KeyInfo: a software key (every other field false, 0 or empty). */
    class RsaKeyInfo : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            // The key argument is ignored, so alias and key size never reflect the key, as they do
            // on Android.
            val make = KeyInfo::class.java.constructors.maxBy { it.parameterCount }
            val args = make.parameterTypes.map { t ->
                when (t) { Boolean::class.javaPrimitiveType -> false; Int::class.javaPrimitiveType -> 0; else -> null }
            }
            return keySpec.cast(make.newInstance(*args.toTypedArray()))
        }
        override fun engineGeneratePublic(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // Android's AES generator defaults to 128 bits when the spec gives no size; this one
            // uses 256.
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
