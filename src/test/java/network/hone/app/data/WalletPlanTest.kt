/*
 * Checks plans from WalletChain.planTransfer, planStake and planUnstake. Each carries the text to
 * sign and a submit step the chain accepts, and its warning catches self-sends, overdrafts and
 * undoing more than is backed. Each test starts alice with 5 HONE under a random seed, plus an
 * empty bob.
 */
package network.hone.app.data

import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class WalletPlanTest {
    private val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val tag = System.nanoTime().toString(36)
    private val alice = "alice$tag"
    private val bob = "bob$tag"
    private val hone = WalletChain.HUNITS_PER_HONE

    @Before fun genesis() {
        StandIns.start()
        StandIns.account(alice, 5 * hone, Canonical.hex(Canonical.pubOf(seed)))
        StandIns.account(bob, 0, null)
    }

    /** What runPlan does once the prompt has signed: the next nonce, the node's chain id and epoch. */
    private fun execute(p: network.hone.app.ui.screens.Plan): WalletChain.Submit {
        // The nonce is read fresh for each plan, so a second execution in a test doesn't reuse the
        // first one's nonce.
        val nonce = WalletChain.account(alice)!!.nonce + 1
        val info = WalletChain.nodeInfo()
        // A plan with signAt also signs over the epoch; otherwise sign takes only nonce and chain
        // id. The same nonce and epoch go to submit, so what is sent matches what was signed.
        val msg = p.signAt?.invoke(nonce, info.chainId, info.epoch) ?: p.sign(nonce, info.chainId)
        return p.submit(nonce, info.epoch, Canonical.hex(Canonical.sign(seed, msg)))
    }

    @Test fun plannedTransferSignsWhatTheChainChecks() = runBlocking {
        val p = WalletChain.planTransfer(alice, "@$bob", 2 * hone, "lunch")
        assertNull(p.warning)
        assertEquals("To" to "@$bob", p.rows[0])
        assertEquals(2 * hone, p.confirm.amountHunits)
        val r = execute(p)
        assertTrue(r.error, r.accepted)
        assertEquals((2 * hone).toULong(), ChainHttp.balanceHunits(bob))
        assertEquals("lunch", ChainHttp.history(bob)!!.single().memo)

        assertEquals("You can't send to yourself", WalletChain.planTransfer(alice, alice, hone, null).warning)
        assertTrue(WalletChain.planTransfer(alice, bob, 10 * hone, null).warning!!.startsWith("Not enough balance"))
        // An unknown recipient throws instead of giving a warning, and the message names the
        // account.
        val unknown = runCatching { WalletChain.planTransfer(alice, "nobody$tag", hone, null) }
        assertTrue(unknown.exceptionOrNull()!!.message!!.contains("nobody$tag"))
    }

    @Test fun plannedBackingSignsOverTheEpochAndUndoStopsAtWhatIsHeld() = runBlocking {
        val r = execute(WalletChain.planStake(alice, bob, 2 * hone, "clock"))
        assertTrue(r.error, r.accepted)
        assertEquals(listOf(WalletChain.Stake(bob, "clock", alice, 2 * hone)), WalletChain.stakes(bob, "clock"))
        // Alice backs bob with 2 HONE, so undoing 3 is warned; undoing 1 leaves 1 HONE staked.
        assertTrue(WalletChain.planUnstake(alice, bob, 3 * hone, "clock").warning!!.startsWith("You back @$bob"))
        val undo = WalletChain.planUnstake(alice, bob, hone, "clock")
        assertNull(undo.warning)
        assertTrue(execute(undo).accepted)
        assertEquals(hone.toULong(), ChainHttp.stakedHunits(alice))
    }
}
