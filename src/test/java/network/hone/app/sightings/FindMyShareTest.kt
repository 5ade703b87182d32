/*
 * Tests a Find My share stored in the grantor's memory and opened by the grantee. The grantor
 * builds a grant, and FindMy.submitMemory must be signed with the grantor's registered active key.
 * The grantee, holding its memo key and listing the grantor, refreshes and sees one shared device.
 * Resubmitting with a null blob removes it. actAs switches which account the app acts for by
 * rewriting witness_account.
 */
package network.hone.app.sightings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FindMyShareTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The tag gives both accounts fresh names on every run.
     */
    private val tag = System.nanoTime().toString(36)
    private val grantor = "gina$tag"
    private val grantee = "hal$tag"
    private fun seed() = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private fun pub(seed: ByteArray) = Canonical.hex(Canonical.pubOf(seed))
    private fun actAs(account: String) = File(ctx.filesDir, "hone-node/witness_account").apply { parentFile?.mkdirs() }.writeText(account)

    @Test fun grantInTheGrantorsMemoryOpensForTheGranteeUntilItIsDeleted() = runBlocking {
        val active = seed(); val memo = seed()
        StandIns.start()
        // StandIns registers the grantor with the active public key, and the grantee with only a
        // memo key.
        StandIns.account(grantor, 0, pub(active))
        StandIns.account(grantee, 0, null, memo = pub(memo))
        // Signs with the active seed, matching the key registered for the grantor.
        val signed: suspend (String) -> String? = { Canonical.hex(Canonical.sign(active, it)) }

        actAs(grantor)
        RoleKeys.set(ctx, "hide", seed())
        val (key, blob) = FindMy.buildGrant(ctx, grantee, Canonical.pubOf(seed()), "Bike")
        // A signature from a random seed is refused with a 400 status.
        assertTrue(FindMy.submitMemory(ctx, key, blob) { Canonical.hex(Canonical.sign(seed(), it)) }.startsWith("400"))
        assertTrue(FindMy.submitMemory(ctx, key, blob, signed).startsWith("200"))

        actAs(grantee)
        RoleKeys.set(ctx, "memo", memo)
        FindMy.setGrantors(ctx, listOf(grantor))
        val store = SightingStore(ctx)
        assertEquals(1, FindMy.refreshShared(ctx, store))
        assertEquals("Bike", store.sharedDevices().single().label)

        actAs(grantor)
        // A null blob deletes the grant, so the next refresh finds 0 devices.
        assertTrue(FindMy.submitMemory(ctx, key, null, signed).startsWith("200"))
        actAs(grantee)
        assertEquals(0, FindMy.refreshShared(ctx, store))
        assertEquals(0, store.sharedDevices().size)
    }
}
