/*
 * Builds WalletViewModel directly on the application, after StandIns holds a 1 HONE transfer from
 * carol to dave and the witness_account file names dave. It then polls the model's state until the
 * balance and a single incoming history entry appear.
 */
package network.hone.app.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.SecureRandom
import network.hone.app.data.CanonicalMessage
import network.hone.app.data.TxDirection
import network.hone.app.data.WalletChain
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletViewModelTest {
    @Test fun walletShowsTheWitnessAccountsBalanceAndHistory() {
        StandIns.start()
        val app: Application = ApplicationProvider.getApplicationContext()
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val tag = System.nanoTime().toString(36)
        val hone = WalletChain.HUNITS_PER_HONE
        StandIns.account("carol$tag", 3 * hone, Canonical.hex(Canonical.pubOf(seed)))
        StandIns.account("dave$tag", 0, null)
        // The signed message and submitTransfer use the same accounts, amount and nonce 1, so the
        // signature made with carol's seed matches the submitted transfer.
        val msg = CanonicalMessage.transfer("hone", "carol$tag", "dave$tag", hone, "HONE", 1)
        assertTrue(WalletChain.submitTransfer("carol$tag", "dave$tag", hone, null, 1, Canonical.hex(Canonical.sign(seed, msg))).accepted)
        File(app.filesDir, "hone-node").mkdirs()
        // The name below still reads "@dave…" without the trailing newline written here.
        File(app.filesDir, "hone-node/witness_account").writeText("dave$tag\n")

        val model = WalletViewModel(app)
        assertEquals("@dave$tag", model.identity.value.name)
        // Both waits share one 10 s deadline and check every 50 ms; on timeout, the asserts that
        // follow fail.
        val until = System.currentTimeMillis() + 10_000
        while (!model.identity.value.balanceKnown && System.currentTimeMillis() < until) Thread.sleep(50)
        val id = model.identity.value
        assertTrue(id.balanceKnown)
        assertEquals(hone.toULong(), id.balanceHunits)
        while (model.history.value.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        val tx = model.history.value.single()
        assertEquals(TxDirection.IN, tx.direction)
        assertEquals("@carol$tag", tx.counterparty)
        assertEquals(hone.toULong(), tx.amountHunits)
    }
}
