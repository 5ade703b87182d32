/*
 * Checks Canonical's compact JSON encoding and its signed envelopes, and that its signatures are
 * the ones VaultCrypto verifies.
 */
package network.hone.app.telemetry

import network.hone.app.data.VaultCrypto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CanonicalTest {
    /**
     * A fixed 32-byte seed, so every run signs with the same key.
     */
    private val seed = ByteArray(32) { (it * 7 + 1).toByte() }

    @Test fun encodesSortedCompactJson() {
        // Keys come out sorted rather than in insertion order (e, b, a), with no spaces. 2.0
        // prints as 2, 1.5 stays as it is, and a null list item stays null.
        assertEquals("{\"a\":[\"x\\\"y\",null],\"b\":{\"c\":2,\"d\":true},\"e\":1.5}",
            Canonical.encode(linkedMapOf("e" to 1.5, "b" to mapOf("d" to true, "c" to 2.0), "a" to listOf("x\"y", null))))
        assertEquals("\"se\\nq\"", Canonical.encode("se\nq"))
    }

    @Test fun envelopeSignatureVerifiesWithTheAppsVerifier() {
        val payload = Canonical.encode(mapOf("kind" to "seat_link", "ts" to 1_700_000_000L))
        val env = JSONObject(Canonical.envelope(payload, "seat", seed))
        assertEquals(payload, env.getString("payload"))
        assertEquals("seat", env.getString("key_type"))
        assertEquals(VaultCrypto.pubOf(seed), env.getString("pub"))
        assertTrue(VaultCrypto.verify(env.getString("pub"), payload.toByteArray(), env.getString("sig")))
        // Changing 1700 to 1800 in the payload makes verification fail.
        assertFalse(VaultCrypto.verify(env.getString("pub"), payload.replace("1700", "1800").toByteArray(), env.getString("sig")))
        // Encoding the envelope keeps the payload text exactly, so the signature still holds.
        val again = JSONObject(Canonical.encode(Canonical.envelope(payload, "seat", seed)))
        assertEquals(payload, again.getString("payload"))
        // Canonical's raw key and signature, once hex-encoded, are accepted by VaultCrypto as
        // well.
        assertTrue(VaultCrypto.verify(Canonical.hex(Canonical.pubOf(seed)), payload.toByteArray(),
            Canonical.hex(Canonical.sign(seed, payload))))
    }
}
