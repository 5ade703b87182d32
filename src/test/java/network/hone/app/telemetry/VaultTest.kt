/*
 * Checks that a Vault.seal blob opens only under the label it was sealed with, and that altered or
 * too-short blobs open to null.
 */
package network.hone.app.telemetry

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {

    @Test fun sealsAndOpensOnlyUnderItsLabel() {
        val plain = "session-token-123".toByteArray()
        val blob = Vault.seal("hone.account.session", plain)
        assertFalse(String(blob).contains("session-token"))
        assertArrayEquals(plain, Vault.open("hone.account.session", blob))
        // Seals something under a second label first, so that label is in use and still refuses
        // this blob.
        Vault.seal("hone.station.creds", byteArrayOf(1))
        assertNull(Vault.open("hone.station.creds", blob))
        assertNull(Vault.open("never.used", blob))
        // Raising the last byte by one must make opening fail.
        val bent = blob.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(Vault.open("hone.account.session", bent))
        assertNull(Vault.open("hone.account.session", ByteArray(5)))
    }
}
