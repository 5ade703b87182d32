/*
 * Tests ActiveKeyVault's import and signing on a Robolectric FragmentActivity. A background
 * coroutine answers each VaultPrompt as it appears, which lets the tests follow the prompt's error
 * text from one try to the next. The tests cover bad imports, cancelling, a wrong password
 * followed by the right one, and lockout after five wrong passwords.
 */
package network.hone.app.data

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActiveKeyVaultTest {
    private val seedHex = "4f".repeat(32)
    /**
     * The public key derived from the test seed, used as the matching chain key.
     */
    private val pub = VaultCrypto.pubOf(VaultCrypto.parseSeedHex(seedHex))
    private val password = "correct horse battery"
    private val confirm = VaultPrompt.Confirm("Send HONE", 10_000_000_000L, "@bob")
    private lateinit var act: FragmentActivity

    @Before fun setUp() {
        act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** Signs while answering each prompt in turn (null cancels); returns the result and the
     *  prompts that were shown. */
    private fun signAnswering(vararg answers: String?): Pair<ActiveKeyVault.Signed, List<VaultPrompt.Confirm>> = runBlocking {
        val shown = mutableListOf<VaultPrompt.Confirm>()
        val left = ArrayDeque(answers.toList())
        // Every 5 ms, on the Default dispatcher, the coroutine completes any pending, unanswered
        // prompt with the next answer, where null cancels. Once the answers run out, further
        // prompts stay unanswered. This runs while sign suspends inside runBlocking.
        val answerer = launch(Dispatchers.Default) {
            while (true) {
                val r = VaultPrompt.pending
                if (r != null && !r.answer.isCompleted && left.isNotEmpty()) {
                    shown += r.confirm
                    r.answer.complete(left.removeFirst()?.toCharArray())
                }
                delay(5)
            }
        }
        val res = ActiveKeyVault.sign(act, "transfer 1 HONE to bob", confirm)
        // Cancelling ends the endless loop; otherwise runBlocking would never return.
        answerer.cancel()
        res to shown
    }

    private fun import(hex: String, pw: String, chainPub: String?) = runBlocking {
        ActiveKeyVault.import(act, hex, pw.toCharArray(), chainPub, biometric = false)
    }

    @Test fun importsAndSignsThroughThePrompt() {
        // Import returns an error message, or null on success.
        assertEquals("Use a password of at least 10 characters", import(seedHex, "short", pub))
        // A chain key that differs from the seed's key is refused, and nothing is stored.
        assertTrue(import(seedHex, password, "ab".repeat(32))!!.startsWith("This is not the account's active key"))
        assertEquals(false, ActiveKeyVault.has(act))
        assertNull(import(seedHex, password, pub))
        assertEquals(pub, ActiveKeyVault.pub(act))

        val (cancelled, _) = signAnswering(null)
        assertEquals(ActiveKeyVault.Signed.Failed("Cancelled; nothing was signed"), cancelled)

        val (res, shown) = signAnswering("not the password", password)
        val ok = res as ActiveKeyVault.Signed.Ok
        assertEquals(pub, ok.pub)
        assertTrue(VaultCrypto.verify(pub, "transfer 1 HONE to bob".toByteArray(), ok.signatureHex))
        // The first prompt shows no error; the retry shows the wrong-password count.
        assertEquals(listOf(null, "Wrong password (4 more before a wait)"), shown.map { it.error })
        // A correct password resets the failure count to 0.
        assertEquals(0, ActiveKeyVault.failures(act))
    }

    @Test fun locksOutAfterFiveWrongPasswords() {
        assertNull(import(seedHex, password, pub))
        // Five wrong tries start a wait. The correct password given during that wait is turned
        // away, and the final null cancels.
        val (res, shown) = signAnswering("wrong one!", "wrong two!", "wrong three", "wrong four", "wrong five", password, null)
        assertEquals(ActiveKeyVault.Signed.Failed("Cancelled; nothing was signed"), res)
        assertEquals(
            listOf(null, "Wrong password (4 more before a wait)", "Wrong password (3 more before a wait)",
                "Wrong password (2 more before a wait)", "Wrong password (1 more before a wait)",
                "Wrong password. Wait 30 s.", "Too many wrong passwords. Try again in 30 s."),
            shown.map { it.error })
        // The prompt counts down to the end of the wait.
        assertTrue(shown.last().waitUntil - System.currentTimeMillis() in 20_000..30_000)
        // The count stays at 5 because the correct password during the wait was not accepted.
        assertEquals(5, ActiveKeyVault.failures(act))
    }
}
