/*
 * Exercises AccountStore's sign-up, mailed-code verification, logout and login, password reset,
 * and tying the phone's chain account, after StandIns.start() runs before each test. Every test
 * instance builds a fresh address from nanoTime in base 36, so accounts never meet across tests.
 * Codes are read by regex from the text that StandIns.mail returns for the address.
 */
package network.hone.app.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import network.hone.app.sightings.RoleKeys
import network.hone.app.telemetry.Canonical
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val email = "fern" + System.nanoTime().toString(36) + "@mail.example"

    @Before fun standIn() { StandIns.start() }

    /**
     * Takes the first run of six digits. The !! fails the test if there is no mail or no such run.
     */
    private fun code() = Regex("\\d{6}").find(StandIns.mail(email)!!)!!.value

    @Test fun signedUpAccountVerifiedWithTheMailedCodeIsSignedIn() {
        AccountStore.signup(ctx, "Fern", email, "correct horse", null, "I agree")
        assertTrue(AccountStore.signedIn(ctx))
        assertFalse(AccountStore.verified(ctx))
        // Shifts each digit up by one, with 9 wrapping to 0; for example 123459 becomes 234560.
        // Every digit differs, so the code is surely wrong.
        val wrong = code().map { if (it == '9') '0' else it + 1 }.joinToString("")
        val e = assertThrows(AccountStore.Failure::class.java) { AccountStore.verify(ctx, wrong) }
        // One wrong try leaves 4 attempts, reported in the failure's JSON body.
        assertEquals(4, e.body.getInt("attempts_left"))
        AccountStore.verify(ctx, code())
        assertTrue(AccountStore.verified(ctx))
        assertEquals("Fern", AccountStore.me(ctx).getString("name"))

        AccountStore.logout(ctx)
        assertFalse(AccountStore.signedIn(ctx))
        // A wrong password surfaces as a Failure with HTTP code 401.
        assertEquals(401, assertThrows(AccountStore.Failure::class.java) { AccountStore.login(ctx, email, "wrong horse") }.code)
        AccountStore.login(ctx, email, "correct horse")
        assertTrue(AccountStore.signedIn(ctx) && AccountStore.verified(ctx))
    }

    /**
     * The phone's witness account and posting key are written first. The chain is tied only once
     * the chain's posting key equals the public key of this seed.
     */
    @Test fun signUpTiesThePhonesPostingKeyOnlyWhenTheChainHoldsIt() {
        val posting = ByteArray(32) { 5 }
        val account = "lee" + System.nanoTime().toString(36)
        File(ctx.filesDir, "hone-node").mkdirs()
        File(ctx.filesDir, "hone-node/witness_account").writeText(account)
        // The posting role key is 32 bytes, each set to 5.
        RoleKeys.set(ctx, "posting", posting)
        // Another key on chain: the proof is refused and the sign-up goes on without it.
        StandIns.account(account, 0, null, posting = Canonical.hex(Canonical.pubOf(ByteArray(32) { 6 })))
        AccountStore.signup(ctx, "Lee", email, "correct horse", null, "I agree")
        // The mismatch leaves no chain account recorded, yet sign-up still succeeds.
        assertEquals(null, AccountStore.chain(ctx))

        // The chain now holds pubOf(posting), so tieChain links the account.
        StandIns.account(account, 0, null, posting = Canonical.hex(Canonical.pubOf(posting)))
        AccountStore.tieChain(ctx)
        assertEquals(account, AccountStore.chain(ctx))
    }

    @Test fun passwordIsResetWithTheMailedCode() {
        AccountStore.signup(ctx, "Fern", email, "correct horse", null, "I agree")
        AccountStore.logout(ctx)
        AccountStore.resetStart(ctx, email)
        AccountStore.resetFinish(ctx, email, code(), "battery staple")
        AccountStore.login(ctx, email, "battery staple")
        assertTrue(AccountStore.signedIn(ctx))
    }
}
