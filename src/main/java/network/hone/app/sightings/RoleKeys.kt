package network.hone.app.sightings

import android.content.Context
import java.io.File
import java.security.SecureRandom
import network.hone.app.telemetry.Vault

/**
 * This device's keys, each a 32-byte Ed25519 seed sealed with the [Vault]: the seat key, made
 * here once and this device's own, and the account's role keys ("posting", "memo", "hide", ...)
 * entered on the Find My screen.
 */
object RoleKeys {
    private const val SEAT = "seat"

    private fun file(ctx: Context, role: String) = File(ctx.filesDir, "hone-node/keys/$role.key")
    private fun label(role: String) = "hone.role.$role"

    fun has(ctx: Context, role: String): Boolean = file(ctx, role).exists()

    fun get(ctx: Context, role: String): ByteArray? =
        file(ctx, role).takeIf { it.exists() }?.let { Vault.open(label(role), it.readBytes()) }

    fun set(ctx: Context, role: String, seed: ByteArray) {
        require(seed.size == 32) { "a key is 32 bytes" }
        val f = file(ctx, role)
        f.parentFile?.mkdirs()
        f.writeBytes(Vault.seal(label(role), seed))
    }

    @Synchronized
    fun seatSeed(ctx: Context): ByteArray =
        get(ctx, SEAT) ?: ByteArray(32).also { SecureRandom().nextBytes(it); set(ctx, SEAT, it) }

    fun devicePub(ctx: Context): ByteArray = IdKeys.ed25519Pub(seatSeed(ctx))

    /** The ID seed of the device with public key [pub], derived from the hide key; null
     *  without one. */
    fun seedFor(ctx: Context, pub: ByteArray): ByteArray? =
        get(ctx, "hide")?.let { IdKeys.deviceSeed(it, pub) }

    /** This phone's ID seed and whether it came from the hide key; without a hide key it is a
     *  provisional seed derived from the seat key. */
    fun thisSeed(ctx: Context): Pair<ByteArray, Boolean> =
        seedFor(ctx, devicePub(ctx))?.let { it to true }
            ?: (IdKeys.hkdf(seatSeed(ctx), ByteArray(0), "hone-id-provisional".toByteArray()) to false)

    /** Writes the seat key where the node reads its witness key (`hone-node/witness_key`, hex). */
    fun materializeWitnessKey(ctx: Context) {
        val f = File(ctx.filesDir, "hone-node/witness_key")
        f.parentFile?.mkdirs()
        f.writeText(seatSeed(ctx).hex())
        f.setReadable(false, false); f.setReadable(true, true)
    }
}
