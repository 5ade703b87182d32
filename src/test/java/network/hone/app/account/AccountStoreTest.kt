package network.hone.app.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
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

    private fun code() = Regex("\\d{6}").find(StandIns.mail(email)!!)!!.value

    @Test fun signedUpAccountVerifiedWithTheMailedCodeIsSignedIn() {
        AccountStore.signup(ctx, "Fern", email, "correct horse", null, "I agree")
        assertTrue(AccountStore.signedIn(ctx))
        assertFalse(AccountStore.verified(ctx))
        val wrong = code().map { if (it == '9') '0' else it + 1 }.joinToString("")
        val e = assertThrows(AccountStore.Failure::class.java) { AccountStore.verify(ctx, wrong) }
        assertEquals(4, e.body.getInt("attempts_left"))
        AccountStore.verify(ctx, code())
        assertTrue(AccountStore.verified(ctx))
        assertEquals("Fern", AccountStore.me(ctx).getString("name"))

        AccountStore.logout(ctx)
        assertFalse(AccountStore.signedIn(ctx))
        assertEquals(401, assertThrows(AccountStore.Failure::class.java) { AccountStore.login(ctx, email, "wrong horse") }.code)
        AccountStore.login(ctx, email, "correct horse")
        assertTrue(AccountStore.signedIn(ctx) && AccountStore.verified(ctx))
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
