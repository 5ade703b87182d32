/*
 * Exercises WalletChain, ChainHttp reads and AgentKey against the chain. Each test starts with a
 * fresh alice holding 5 HONE under a random key and an empty bob, both suffixed with a nanoTime
 * tag. Operations are signed over the matching CanonicalMessage or AgentKeyMessage text and
 * submitted with the hex signature. Balances, history, stakes and key status must then read back
 * as expected, and replayed, wrongly signed or unaffordable requests must be refused.
 */
package network.hone.app.data

import java.security.SecureRandom
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class WalletChainTest {
    private val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val pub = Canonical.hex(Canonical.pubOf(seed))
    private val tag = System.nanoTime().toString(36)
    private val alice = "alice$tag"
    private val bob = "bob$tag"
    /**
     * Amounts are in hunits; this is the number of hunits in one HONE.
     */
    private val hone = WalletChain.HUNITS_PER_HONE

    @Before fun genesis() {
        StandIns.start()
        StandIns.account(alice, 5 * hone, pub)
        StandIns.account(bob, 0, null)
    }

    /**
     * Signs the transfer message with key, which is the account seed unless a test passes another,
     * and submits alice-to-bob with memo "thanks".
     */
    private fun send(amount: Long, nonce: Long, key: ByteArray = seed) = WalletChain.submitTransfer(alice, bob, amount,
        "thanks", nonce, Canonical.hex(Canonical.sign(key, CanonicalMessage.transfer("hone", alice, bob, amount, "HONE", nonce))))

    @Test fun signedTransferMovesTheBalanceTheNextReadShows() {
        val acct = WalletChain.account(alice)!!
        assertEquals(pub, acct.activePub)
        // Lookup accepts an @-prefixed, upper-cased name and returns the plain account name.
        assertEquals(bob, WalletChain.resolveRecipient("@${bob.uppercase()}").getOrThrow())
        val fee = WalletChain.baseFee()
        val r = send(hone + hone / 2, acct.nonce + 1)
        assertTrue(r.error, r.accepted)
        assertEquals("committed", WalletChain.status(r.hash!!).first)
        assertEquals((hone + hone / 2).toULong(), ChainHttp.balanceHunits(bob))
        // Sending 1.5 of 5 HONE leaves 5 − 1.5 − fee: one base fee, charged to the sender.
        assertEquals((5 * hone - hone - hone / 2 - fee).toULong(), ChainHttp.balanceHunits(alice))
        val tx = ChainHttp.history(alice)!!.single()
        assertEquals(TxDirection.OUT, tx.direction)
        assertEquals("@$bob", tx.counterparty)
        assertEquals("thanks", tx.memo)
        assertEquals(TxDirection.IN, ChainHttp.history(bob)!!.single().direction)
        assertEquals(acct.nonce + 1, WalletChain.account(alice)!!.nonce)
    }

    @Test fun replayedWronglySignedAndUnaffordableTransfersChangeNothing() {
        assertTrue(send(hone, 1).accepted)
        val replay = send(hone, 1)
        assertFalse(replay.accepted)
        assertTrue(replay.error!!, replay.error!!.contains("nonce"))
        assertFalse(send(hone, 2, ByteArray(32)).accepted)
        // Alice has less than 4 HONE left, so 10 HONE is refused too, and bob keeps only the first
        // 1 HONE.
        assertFalse(send(10 * hone, 2).accepted)
        assertEquals(hone.toULong(), ChainHttp.balanceHunits(bob))
        assertNull(WalletChain.account("nobody$tag"))
        assertTrue(WalletChain.resolveRecipient("nobody$tag").isFailure)
    }

    @Test fun roleStakeLocksFundsAndShowsAmongTheNodesBackers() {
        val amount = 2 * hone
        val msg = CanonicalMessage.roleStake(false, "hone", bob, "clock", alice, amount, 7, 1)
        val r = WalletChain.submitRoleStake(false, bob, "clock", alice, amount, 7, 1, Canonical.hex(Canonical.sign(seed, msg)))
        assertTrue(r.error, r.accepted)
        assertEquals(amount.toULong(), ChainHttp.stakedHunits(alice))
        assertEquals(listOf(WalletChain.Stake(bob, "clock", alice, amount)), WalletChain.stakes(bob, "clock"))
        assertEquals(listOf(WalletChain.Stake(bob, "clock", alice, amount)), WalletChain.stakes(bob, null))
        assertEquals(listOf(HoneChain.Position(bob, "clock", amount)), HoneChain.positions(alice))
        // Alice's 5 HONE minus the 2 locked and three base fees leaves 3 HONE − 3 fees.
        assertEquals((3 * hone - 3 * WalletChain.baseFee()).toULong(), ChainHttp.balanceHunits(alice))
    }

    @Test fun agentKeySetAndRevokedByTheActiveKeyShowsInItsStatus() {
        val agent = Canonical.hex(Canonical.pubOf(ByteArray(32) { 7 }))
        assertEquals(null, AgentKey.fetchStatus(alice)!!.pubkey)
        val set = AgentKeyMessage.set("hone", alice, agent, hone, 1, 9)
        assertTrue(AgentKey.submitSet(alice, agent, hone, 1, 9, Canonical.hex(Canonical.sign(seed, set))).accepted)
        val st = AgentKey.fetchStatus(alice)!!
        assertTrue(st.gateActive)
        assertEquals(agent to hone, st.pubkey to st.cap)
        val revoke = AgentKeyMessage.revoke("hone", alice, 2, 9)
        // The submitted 10 differs from the 9 in the signed message, so this revoke is refused;
        // the same call with 9 is accepted.
        assertFalse(AgentKey.submitRevoke(alice, 2, 10, Canonical.hex(Canonical.sign(seed, revoke))).accepted)
        assertTrue(AgentKey.submitRevoke(alice, 2, 9, Canonical.hex(Canonical.sign(seed, revoke))).accepted)
        assertNull(AgentKey.fetchStatus(alice)!!.pubkey)
    }
}
