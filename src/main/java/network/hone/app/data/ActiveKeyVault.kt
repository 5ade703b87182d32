/*
 * Keeps one sending key on the phone and signs with it. Import checks the password and seed, has
 * VaultCrypto seal the seed with the password, then encrypts that blob with AES-GCM under an
 * Android Keystore key and writes it with a public-key file and a biometric marker file. Sign
 * reads the file, decrypts the outer layer with the Keystore key, optionally through a fingerprint
 * prompt, and passes the inner blob and the entered password to VaultCrypto. A failure count and a
 * deadline kept in shared preferences throttle wrong passwords; import, removal and a successful
 * sign clear them.
 */
package network.hone.app.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The sending key. It is sealed with the password and then wrapped under an Android Keystore key;
 * the optional fingerprint lock gates the Keystore key while the password is still required for
 * every signature.
 */
object ActiveKeyVault {
    /**
     * Keystore entry for the current key; newKey deletes and recreates it on every import, so a
     * new import makes any earlier vault file undecryptable.
     */
    private const val ALIAS = "hone.wallet.active.v2"
    private const val LEGACY_ALIAS = "hone.wallet.active.v1"
    /**
     * Compared with the CharArray length, so a 9-character password is rejected before anything is
     * parsed.
     */
    const val MIN_PASSWORD = 10

    private fun dir(ctx: Context) = File(ctx.filesDir, "hone-node")
    private fun file(ctx: Context) = File(dir(ctx), "wallet_active.v2")
    private fun pubFile(ctx: Context) = File(dir(ctx), "wallet_active.pub")
    private fun bioFile(ctx: Context) = File(dir(ctx), "wallet_active.bio")
    private fun legacyFile(ctx: Context) = File(dir(ctx), "wallet_active.enc")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_vault", Context.MODE_PRIVATE)

    /**
     * Both files must exist; a wrapped blob without its public-key file counts as no key, and sign
     * refuses to run.
     */
    fun has(ctx: Context) = file(ctx).exists() && pubFile(ctx).exists()
    fun pub(ctx: Context): String? = if (has(ctx)) pubFile(ctx).readText().trim() else null
    /**
     * Decided only by the marker file, which import writes or deletes to match the biometric
     * choice; sign uses it to decide whether to show the prompt.
     */
    fun usesBiometric(ctx: Context) = bioFile(ctx).exists()
    /** An older key, readable with the fingerprint alone. It must be replaced with a password. */
    fun hasLegacy(ctx: Context) = legacyFile(ctx).exists()

    /**
     * Clears every vault file, including a temp file left by an interrupted import, then both
     * Keystore entries and the throttle state.
     */
    fun remove(ctx: Context) {
        for (f in listOf(
            file(ctx), pubFile(ctx), bioFile(ctx), legacyFile(ctx), File(dir(ctx), "wallet_active.v2.tmp")
        )) {
            if (f.exists()) {
                // Overwrite with zeros before deleting.
                runCatching { f.writeBytes(ByteArray(f.length().toInt())) }
                // The zero overwrite sits inside runCatching, so a failed overwrite still reaches
                // the delete.
                f.delete()
            }
        }
        // Keystore cleanup failures are ignored so that the preferences are still cleared.
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            ks.deleteEntry(ALIAS)
            ks.deleteEntry(LEGACY_ALIAS)
        }
        prefs(ctx).edit().clear().apply()
    }

    /** How the storage key is protected. */
    fun protection(): String = runCatching {
        // runCatching is inline, so this return leaves protection directly with "none" when no key
        // exists; other exceptions become "unknown".
        val key = existingKey() ?: return "none"
        val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // securityLevel needs API 31; older releases can only tell hardware from software through
        // isInsideSecureHardware.
        when {
            Build.VERSION.SDK_INT >= 31 && info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
            Build.VERSION.SDK_INT >= 31 && info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "hardware (TEE)"
            info.isInsideSecureHardware -> "hardware"
            else -> "software"
        }
    }.getOrDefault("unknown")

    private fun newKey(ctx: Context, biometric: Boolean): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deleting first means generation always creates a new entry under ALIAS rather than
        // keeping an old one.
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        // Prefer StrongBox when the platform offers it; it is used only for the key that wraps the
        // blob on disk.
        val wantStrongBox = Build.VERSION.SDK_INT >= 28 &&
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        return try {
            gen.init(newKeySpec(biometric, wantStrongBox)); gen.generateKey()
        } catch (e: Exception) {
            // StrongBox was offered but key generation failed: fall back to the regular Keystore.
            if (!wantStrongBox) throw e
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
            gen.init(newKeySpec(biometric, strongBox = false)); gen.generateKey()
        }
    }

    private fun newKeySpec(biometric: Boolean, strongBox: Boolean) =
        KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            // AES-256 in GCM mode with no padding, matching the "AES/GCM/NoPadding" ciphers that
            // import and sign create.
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(256)
            if (Build.VERSION.SDK_INT >= 28) {
                setIsStrongBoxBacked(strongBox)
                setUnlockedDeviceRequired(true)
            }
            // With timeout 0 (or -1 before API 30), every cipher operation needs its own
            // strong-biometric approval through a CryptoObject. Enrolling a new fingerprint
            // retires the key, which sign reports as KeyPermanentlyInvalidatedException.
            if (biometric) {
                setUserAuthenticationRequired(true)
                setInvalidatedByBiometricEnrollment(true)
                if (Build.VERSION.SDK_INT >= 30) setUserAuthenticationParameters(
                    0, KeyProperties.AUTH_BIOMETRIC_STRONG
                ) else @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
            }
        }.build()

    private fun existingKey(): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Null when the alias is missing or holds something other than a secret key.
        return ks.getKey(ALIAS, null) as? SecretKey
    }

    @Deprecated("use VaultCrypto.pubOf", ReplaceWith("VaultCrypto.pubOf(seed)"))
    fun pubOf(seed: ByteArray): String = VaultCrypto.pubOf(seed)

    /**
     * Returns null on success, otherwise a message for the user; no exception escapes.
     */
    suspend fun import(
        activity: FragmentActivity, privHex: String, password: CharArray,
        chainActivePub: String?, biometric: Boolean,
    ): String? { return try {
        // This early return is inside the outer try, so the finally below still zeroes the
        // password.
        if (password.size < MIN_PASSWORD) return "Use a password of at least $MIN_PASSWORD characters"
        val seed = try {
            VaultCrypto.parseSeedHex(privHex)
        } catch (e: Throwable) {
            // The parse exception's message is shown to the user as the error.
            return e.message
        }
        try {
            // A non-null message from the chain check ends the import before anything is written.
            VaultCrypto.checkAgainstChain(seed, chainActivePub)?.let { return it }
            val blob = withContext(Dispatchers.Default) { VaultCrypto.seal(seed, password) }

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, newKey(activity, biometric))
            val authenticated =
                if (biometric) authenticate(activity, cipher, "Add fingerprint lock", "Your password is still needed for every use") else cipher
            // By now newKey has already replaced the Keystore entry, so any earlier vault can no
            // longer be decrypted; remove wipes all of its files and state.
            if (authenticated == null) {
                remove(activity)
                return "Fingerprint cancelled; not imported"
            }
            val out = VaultCrypto.wrap(authenticated, blob)
            withContext(Dispatchers.IO) {
                dir(activity).mkdirs()
                // Writing to a temp file and renaming replaces the vault file in one step; a
                // failed rename throws, and the outer catch turns it into a message.
                val temp = File(dir(activity), "wallet_active.v2.tmp")
                temp.writeBytes(out)
                if (!temp.renameTo(file(activity))) error("could not write the vault")
                pubFile(activity).writeText(chainActivePub!!.trim().lowercase())
                if (biometric) bioFile(activity).writeText("1") else bioFile(activity).delete()
                // The old fingerprint-only key is deleted only after the new vault is on disk.
                if (legacyFile(activity).exists()) {
                    legacyFile(activity).delete()
                    runCatching {
                        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                        ks.deleteEntry(LEGACY_ALIAS)
                    }
                }
            }
            prefs(activity).edit().clear().apply()
            null
        } finally {
            // Zeroes the seed on every exit after parsing, including error returns.
            seed.fill(0)
        }
    } catch (e: Exception) {
        "Could not store the key (${e.javaClass.simpleName})"
    } finally {
        password.fill('\u0000')
    } }

    /**
     * Returns the time left until the stored deadline, capped at the current backoff (at least 1
     * s). If delayMs returns 5000 and the deadline is 20000 ms away, the result is 5000; a past
     * deadline gives 0.
     */
    fun waitMs(ctx: Context): Long {
        val p = prefs(ctx)
        val timed = p.getLong("until", 0) - System.currentTimeMillis()
        val backoff = VaultBackoff.delayMs(p.getInt("fails", 0))
        return if (timed > 0) minOf(timed, maxOf(backoff, 1_000L)) else 0L
    }

    /**
     * Counts one more failure and sets the deadline to now plus the backoff for the new count.
     */
    private fun failed(ctx: Context) {
        val p = prefs(ctx)
        val n = p.getInt("fails", 0) + 1
        p.edit().putInt("fails", n)
            .putLong("until", System.currentTimeMillis() + VaultBackoff.delayMs(n)).apply()
    }

    fun failures(ctx: Context) = prefs(ctx).getInt("fails", 0)

    /**
     * Biometric proves this phone is present; the password remains required on every sign. Failed
     * attempts are rate-limited and a failure cannot produce a signature.
     */
    suspend fun sign(activity: FragmentActivity, message: String, confirm: VaultPrompt.Confirm): Signed {
        if (!has(activity)) {
            return Signed.Failed(
                if (hasLegacy(activity)) {
                    "The sending key on this phone uses the old fingerprint-only lock. Remove it and import it again with a password."
                } else "No active key on this phone"
            )
        }
        var error: String? = null
        // Loops until a signature, a cancel or a fatal error; wrong passwords and throttling go
        // around again with an error shown in the prompt.
        while (true) {
            val entered = VaultPrompt.ask(
                confirm.copy(
                    error = error, waitUntil = System.currentTimeMillis() + waitMs(activity),
                )
            ) ?: return Signed.Failed("Cancelled; nothing was signed")
            try {
                // Checked after entry, so a throttled attempt never reaches decryption. (wait +
                // 999) / 1000 rounds up, so 1500 ms shows as 2 s.
                val wait = waitMs(activity)
                if (wait > 0) {
                    error = "Too many wrong passwords. Try again in ${(wait + 999) / 1000} s."
                    continue
                }
                val outer = withContext(Dispatchers.IO) { file(activity).readBytes() }
                val key = existingKey()
                    ?: return Signed.Failed("Active key protection is missing; remove and import the key again")
                var cipher = Cipher.getInstance("AES/GCM/NoPadding")
                try {
                    // The GCM IV is taken from the stored file. A retired biometric key fails here
                    // with a permanent message rather than looping.
                    cipher.init(Cipher.DECRYPT_MODE, key, VaultCrypto.outerIv(outer))
                } catch (e: KeyPermanentlyInvalidatedException) {
                    return Signed.Failed("Your fingerprints changed, which retired the stored key. Remove it and import again.")
                }
                // The fingerprint is asked on every attempt, before the password is checked.
                if (usesBiometric(activity)) {
                    cipher = authenticate(activity, cipher, confirm.action, "Fingerprint, then your password is checked")
                        ?: return Signed.Failed("Fingerprint cancelled; nothing was signed")
                }
                val inner = VaultCrypto.unwrap(cipher, outer)
                val (sig, pub) = withContext(Dispatchers.Default) {
                    VaultCrypto.signOnce(inner, entered, message.toByteArray())
                }
                // A successful signature resets the failure count and deadline.
                prefs(activity).edit().clear().apply()
                return Signed.Ok(sig, pub)
            } catch (e: VaultCrypto.WrongPassword) {
                failed(activity)
                // Five failures are allowed before the message switches to a wait: after 3
                // failures it shows "2 more".
                val left = 5 - failures(activity)
                error = if (left > 0) "Wrong password ($left more before a wait)" else "Wrong password. Wait ${(waitMs(activity) + 999) / 1000} s."
            } catch (e: VaultCrypto.Tampered) {
                return Signed.Failed("The stored key is damaged or was changed. Remove it and import it again.")
            } catch (e: Exception) {
                return Signed.Failed("Signing failed (${e.javaClass.simpleName})")
            } finally {
                // Runs on every pass, including continue, so each entered password is zeroed.
                entered.fill('\u0000')
            }
        }
    }

    /**
     * Runs the prompt on the main thread and suspends until a callback fires. Success resumes with
     * the cipher authorized through the CryptoObject, and an error or cancel resumes with null.
     * onAuthenticationFailed is not overridden, so a rejected finger does not end the wait.
     */
    private suspend fun authenticate(
        activity: FragmentActivity, cipher: Cipher, title: String, subtitle: String
    ): Cipher? = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The isActive checks stop a late callback from resuming a continuation
                        // that was already resumed or cancelled.
                        if (cont.isActive) cont.resume(result.cryptoObject?.cipher)
                    }

                    override fun onAuthenticationError(code: Int, msg: CharSequence) {
                        if (cont.isActive) cont.resume(null)
                    }
                },
            )
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title).setSubtitle(subtitle)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                ).setNegativeButtonText("Cancel").build()
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
            // Cancelling the calling coroutine also closes the prompt.
            cont.invokeOnCancellation { runCatching { prompt.cancelAuthentication() } }
        }
    }

    /**
     * Sign's outcome: the signature and public key on success, or a message for the user.
     */
    sealed class Signed {
        data class Ok(val signatureHex: String, val pub: String) : Signed()
        data class Failed(val reason: String) : Signed()
    }
}
