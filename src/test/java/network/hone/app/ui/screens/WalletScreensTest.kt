/*
 * Exercises the wallet, backing, agent-key, invite and earnings screens through MainActivity.
 * Before each test, StandIns is started and two accounts are made: alice holds 5 HONE and has the
 * public key of this test's seed as her active key, and bob holds nothing. The witness_account
 * file names alice, so the screens show her account. Helpers wait on on-screen text, tap clickable
 * nodes by exact text and replace field contents; sign answers the device-password prompt that
 * each send, backing and agent-key change passes through. Assertions read the chain back through
 * ChainHttp and WalletChain, or check the clipboard and started intents.
 */
package network.hone.app.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.security.SecureRandom
import network.hone.app.MainActivity
import network.hone.app.data.ActiveKeyVault
import network.hone.app.data.AgentKey
import network.hone.app.data.ChainHttp
import network.hone.app.data.WalletChain
import network.hone.app.sightings.RoleKeys
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.SensorSummaryWire
import network.hone.app.telemetry.Telemetry
import network.hone.app.ui.AppMode
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hone mode's money screens from MainActivity against the chain stand-in, signing through the vault prompt. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h3000dp")
class WalletScreensTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own seed and genesis gives
     * alice a new active key, while alice and bob keep the class-wide names made from tag.
     */
    private val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val alice = "alice$tag"
    private val bob = "bob$tag"
    private val hone = WalletChain.HUNITS_PER_HONE
    private val password = "a long password"

    companion object {
        // One pair of names for the class, given fresh keys by each test: the lifecycle library's
        // view model factory keeps the first test's application, whose witness file names them.
        private val tag = SecureRandom().nextInt(1 shl 30).toString(36)
    }

    @Before fun genesis() {
        StandIns.start()
        StandIns.account(alice, 5 * hone, Canonical.hex(Canonical.pubOf(seed)))
        StandIns.account(bob, 0, null)
        File(app.filesDir, "hone-node").mkdirs()
        File(app.filesDir, "hone-node/witness_account").writeText(alice)
        AppMode.setHone(app, true)
    }

    private fun launch(block: () -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { block() }
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String, ms: Long = 15_000) = compose.waitUntil(ms) { shows(text) }
    private fun tap(text: String, scroll: Boolean = true) {
        // Waits for a node that both has exactly this text and is clickable, then taps the first
        // one; scroll = false taps it without scrolling it into view first.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().let { if (scroll) it.performScrollTo() else it }.performClick()
    }
    /**
     * Replaces the whole content of the field labelled [label] instead of appending to it.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Imports a hex key with the same password typed twice, then waits for [then], which shows the
     * outcome: the next form on success, or the refusal message.
     */
    private fun importKey(hex: String, then: String) {
        type("Private key (64 hex characters)", hex)
        type("Choose a personal password", password)
        type("Repeat the password", password)
        tap("Import active key")
        await(then)
    }

    /** From the Review step through the vault prompt, answered with [pw]. */
    private fun sign(pw: String = password) {
        await("Check before signing")
        tap("Confirm with device password")
        await("Unlock and sign")
        compose.onNodeWithText("Password").performTextReplacement(pw)
        tap("Unlock and sign", scroll = false)
    }

    private fun send(amount: String) {
        // The seed's hex is alice's active key on the chain; "Memo (optional)" appearing means the
        // send form is open.
        importKey(Canonical.hex(seed), "Memo (optional)")
        type("To", bob)
        type("Amount (HONE)", amount)
        tap("Send with device password")
    }

    @Test fun sendMovesTheBalanceAndShowsInHistory() = launch {
        send("1.5")
        sign()
        await("Done")
        // The wallet reads the chain every 30 s.
        await("Sent to @$bob", 45_000)
        // These are exact matches: the amount line must use the "−" sign as written here, and 3.50
        // is the balance left after the send.
        assertFalse(compose.onAllNodes(hasText("−1.50")).fetchSemanticsNodes().isEmpty())
        assertFalse(compose.onAllNodes(hasText("3.50")).fetchSemanticsNodes().isEmpty()) // 5 − 1.5 − the fee
    }

    @Test fun aWrongPasswordInThePromptSignsNothing() = launch {
        send("1")
        sign("not the password")
        // After this refusal the test cancels; bob's balance of 0 and alice's nonce of 0 show that
        // no transfer reached the chain.
        await("Wrong password (4 more before a wait)")
        tap("Cancel", scroll = false)
        await("Cancelled; nothing was signed")
        assertEquals(0uL, ChainHttp.balanceHunits(bob))
        assertEquals(0L, WalletChain.account(alice)!!.nonce)
    }

    @Test fun backingANodeThenUndoingItChangesThePositions() = launch {
        // Backs bob with 2 HONE and then undoes it, so the backer count and alice's share go from
        // 1 and 2.0 HONE to 0 and 0.0 HONE.
        tap("Back someone")
        importKey(Canonical.hex(seed), "Undo a backing")
        type("Node id", bob)
        type("Amount (HONE)", "2")
        tap("Continue")
        sign()
        await("Done")
        tap("Done")
        await("from 1 backer(s) · yours 2.0 HONE")
        tap("Undo a backing")
        tap("Continue")
        sign()
        await("Done")
        tap("Done")
        await("from 0 backer(s) · yours 0.0 HONE")
    }

    @Test fun aKeyThatIsNotTheChainsActiveKeyIsRefusedOnImport() = launch {
        // "ab" repeated 32 times is the right length, but it is not alice's active key, so the
        // import is refused and the vault stays empty.
        importKey("ab".repeat(32), "This is not the account's active key")
        assertFalse(ActiveKeyVault.has(app))
    }

    @Test fun agentKeyIsSetThenRevoked() = launch {
        tap("Settings", scroll = false)
        tap("Account keys")
        tap("Add agent")
        await("Setting the agent key needs your sending key first.")
        // The agent key is made on the phone; its first 16 characters appear as the current agent
        // key once the signed change lands, and revoking removes that line.
        importKey(Canonical.hex(seed), "Make a key on this phone")
        tap("Make a key on this phone")
        val agent = AgentKey.phonePub(app)!!
        tap("Set agent key")
        sign()
        await("Current agent key on chain: ${agent.take(16)}")
        tap("Done")
        tap("Revoke agent key")
        sign()
        await("Done")
        compose.waitUntil(15_000) { !shows("Current agent key on chain") }
    }

    @Test fun inviteLinkIsCopiedAndSharedWhileVouchersAndCardsWaitForTheirChainGates() = launch {
        // The expected link carries alice's name as ref; it is checked on the clipboard and as
        // EXTRA_TEXT inside the intent the chooser wraps.
        val link = "https://invite.example/join?ref=$alice"
        tap("Backings")
        tap("Copy link")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text)
        tap("Share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The chain holds no voucher or card marker, so both stay off.
        tap("Vouchers")
        await("COMING SOON")
        tap("Done")
        tap("All activity")
        await("Claim, send and keep cards")
        await("COMING SOON")
    }

    @Test fun earningsShowTheSeatsClaimsFromTheChain() {
        // A coverage summary this phone's seat signed, as the status round sends it.
        val seat = "$alice@${Telemetry.seatPub(app)}"
        val m = mapOf("wifi.ap_count" to 12L)
        // message and body take the same arguments, so the seat-seed signature covers what is
        // posted; posting it before launch lets Earnings find it on its first read.
        val msg = SensorSummaryWire.message("hone", "coverage-1", seat, "", "872830828ffffff", 100, m)
        ChainHttp.postJson("/api/sensor/summary", SensorSummaryWire.body("coverage-1", seat, "", "872830828ffffff", 100, m,
            Canonical.hex(Canonical.sign(RoleKeys.seatSeed(app), msg))))
        launch {
            tap("Earnings", scroll = false)
            await("1 points queued")
            // The earnings list is found by its scroll-to-index action and scrolled until the
            // Wi-Fi entry is composed.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Wi-Fi networks nearby"))
            tap("Wi-Fi networks nearby")
            await("wifi.ap_count · cell 872830828ffffff · window 100")
        }
    }
}
