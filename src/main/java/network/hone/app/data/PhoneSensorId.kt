package network.hone.app.data

import android.content.Context
import android.os.Build
import java.security.MessageDigest
import network.hone.app.telemetry.Telemetry

/**
 * Names this phone as a sensor. Pure identity logic, so it can be unit-tested apart from the
 * keystore and telemetry lookups.
 */
object PhoneSensorId {

    /** Keystore alias for the per-phone sensor identity. */
    const val KEY_ID = "hone-phone-id"

    /** `<model-slug>-<first8 of SHA-256(pubkey)>`. */
    fun prefix(model: String, publicKeyHex: String): String {
        // Lowercases, turns each run of non-alphanumerics into one dash, trims dashes, caps at 32
        // chars, so "Pixel 7 Pro" gives "pixel-7-pro"; a model with no letters or digits becomes
        // "phone".
        val slug = model.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(32)
            .ifEmpty { "phone" }
        // Two hex chars per byte; a non-hex pair throws NumberFormatException.
        val pub = publicKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Only 64 hex chars pass; anything else throws IllegalArgumentException.
        require(pub.size == 32) { "public key must be 32 bytes" }
        val digest = MessageDigest.getInstance("SHA-256").digest(pub)
        // Eight hex chars are the first four digest bytes.
        val suffix = digest.joinToString("") { "%02x".format(it) }.take(8)
        return "$slug-$suffix"
    }

    /**
     * The id to report scans under. A remembered name wins; else [publicKeyHex] (a failing lookup
     * counts as none) is hashed with [model]; else the plain [legacy] name.
     */
    fun resolve(saved: String?, model: String, publicKeyHex: () -> String?): String {
        val name = saved?.trim()
        // A blank or whitespace-only saved name falls through to the key.
        if (!name.isNullOrEmpty()) return name
        val hex = runCatching { publicKeyHex() }.getOrNull()
        if (hex != null) return prefix(model, hex)
        return legacy(model)
    }

    /** Un-named fallback: the lowercased model with spaces turned into dashes. */
    fun legacy(model: String): String = model.lowercase().replace(' ', '-')

    /** Hex public key of the per-phone sensor identity, or null if reading/creating it fails. */
    fun phoneKeyHex(ctx: Context): String? {
        // The keystore identity is used only on API 33 and up; older phones go straight to the
        // seat key.
        val hex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { AndroidSensorKeyStore().getOrCreate(KEY_ID).publicKeyHex }.getOrNull()
        } else {
            null
        }
        // Fall back to the seat key, accepted only as a 32-byte hex string.
        return hex ?: runCatching { Telemetry.seatPub(ctx) }.getOrNull()
            ?.takeIf { it.length == 64 }
    }

    /** The sensor id for this device, using any remembered [saved] name. */
    fun forThisPhone(ctx: Context, saved: String?): String =
        resolve(saved, Build.MODEL) { phoneKeyHex(ctx) }
}
