package network.hone.app.sightings

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import network.hone.app.telemetry.Canonical
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoleKeysTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()


    @Test fun seatKeyIsMadeOnceAndDerivationsMatchFindMys() {
        val pub = RoleKeys.devicePub(ctx)
        assertArrayEquals(pub, RoleKeys.devicePub(ctx))
        assertArrayEquals(pub, Canonical.pubOf(RoleKeys.seatSeed(ctx)))
        // Without a hide key there is no device seed, and this phone's seed is provisional.
        assertFalse(RoleKeys.has(ctx, "hide"))
        assertNull(RoleKeys.seedFor(ctx, pub))
        val (provisional, derived) = RoleKeys.thisSeed(ctx)
        assertFalse(derived)
        assertEquals(32, provisional.size)

        val hide = ByteArray(32) { (it + 3).toByte() }
        RoleKeys.set(ctx, "hide", hide)
        assertTrue(RoleKeys.has(ctx, "hide"))
        val other = IdKeys.ed25519Pub(ByteArray(32) { 9 })
        // FindMy derives a device's seed by hand from the hide key the same way.
        assertArrayEquals(IdKeys.deviceSeed(hide, other), RoleKeys.seedFor(ctx, other))
        val (mine, fromHide) = RoleKeys.thisSeed(ctx)
        assertTrue(fromHide)
        assertArrayEquals(IdKeys.deviceSeed(hide, pub), mine)

        // Keys rest sealed: the file never holds the seed itself.
        val onDisk = File(ctx.filesDir, "hone-node/keys/hide.key").readBytes()
        assertFalse(onDisk.hex().contains(hide.hex()))
        RoleKeys.materializeWitnessKey(ctx)
        assertEquals(RoleKeys.seatSeed(ctx).hex(), File(ctx.filesDir, "hone-node/witness_key").readText())
    }
}
