/*
 * Drives the AccountFlow and AccountSection screens with the Compose test rule and checks
 * AccountStore's state after each step. The steps cover sign-up with a mailed six-digit code, a
 * password reset followed by login, and logout. Mails are read back through StandIns.mail.
 * Controls are found by their visible text, mostly taken from string resources.
 */
package network.hone.app.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import network.hone.app.R
import network.hone.app.account.AccountStore
import network.hone.standin.AndroidKeyStoreStandIn
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Unique for each test instance, so each test signs up a fresh account.
     */
    private val email = "wren${System.nanoTime()}@mail.example"

    /**
     * At order 0 this runs before the compose rule, which launches ComponentActivity. The activity
     * is registered with the package manager here so that the launch resolves.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            StandIns.start()
            AndroidKeyStoreStandIn.install()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Formats a string resource with arguments, the way the screens show it.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the first six-digit run from the mail held for this address. It throws a null-pointer
     * error when no mail is there.
     */
    private fun code(): String = Regex("\\d{6}").find(StandIns.mail(email)!!)!!.value

    @Test fun signUpThenVerifyWithTheMailedCode() {
        var signedIn = false
        rule.setContent { AccountFlow(onSignedIn = { signedIn = true }, onSkip = {}, onImportKey = {}) }
        type(s(R.string.ob_name), "Wren")
        type(s(R.string.ob_password), "ten chars!")
        // Turns on the screen's one toggleable node and checks that it is on.
        rule.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        rule.onNodeWithText(s(R.string.ob_create)).assertIsNotEnabled() // no email yet
        type(s(R.string.ob_email), email)
        // "nine char" is nine characters long.
        type(s(R.string.ob_password), "nine char")
        rule.onNodeWithText(s(R.string.ob_create)).assertIsNotEnabled() // password under 10
        type(s(R.string.ob_password), "ten chars!")
        tap(s(R.string.ob_create))
        await(s(R.string.ob_verify_title))
        assertTrue(AccountStore.signedIn(ctx))

        val right = code()
        // Adds one modulo a million and pads to six digits, so the typed code always differs from
        // the right one: 999999 becomes 000000.
        type(s(R.string.ob_code), ((right.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        tap(s(R.string.ob_verify_button))
        await("That code is wrong. 4 tries left.")
        assertFalse(AccountStore.verified(ctx))

        // The last wrong try mails a fresh code.
        for (left in 3 downTo 1) { tap(s(R.string.ob_verify_button)); await("$left tries left.") }
        // The field still holds the same wrong code, so the loop above counted 3, 2 and 1 tries
        // left, and this fifth tap is the last wrong try.
        tap(s(R.string.ob_verify_button))
        await("Sent a fresh one.")

        type(s(R.string.ob_code), code())
        tap(s(R.string.ob_verify_button))
        rule.waitUntil(10_000) { signedIn }
        assertTrue(AccountStore.verified(ctx))
        assertEquals("Wren", AccountStore.name(ctx))
        assertTrue(File(ctx.filesDir, "account/server.bin").exists()) // the sealed server key opened
    }

    @Test fun resetThenLogInWithTheNewPassword() {
        // Signs up directly through AccountStore and logs out, so the flow starts on the login
        // screen with a known account.
        AccountStore.signup(ctx, "Wren", email, "old password", null, "consent")
        AccountStore.logout(ctx)
        rule.setContent { AccountFlow(onSignedIn = {}, onSkip = {}, onImportKey = {}, initialMode = "login") }
        tap("Forgot password?")
        rule.onNodeWithText("Send code").assertIsNotEnabled() // no email
        type(s(R.string.ob_email), email)
        tap("Send code")
        await("6-digit code")
        type("6-digit code", code())
        // Nine characters is under the ten the label asks for, which keeps the button disabled.
        type("New password (10+)", "nine char")
        rule.onNodeWithText("Set new password").assertIsNotEnabled()
        type("New password (10+)", "new password")
        tap("Set new password")
        await(s(R.string.ob_sign_in))

        // The old password is refused, and a failure holds the next try back.
        type(s(R.string.ob_password), "old password")
        tap(s(R.string.ob_sign_in))
        await("Wrong email or password.")
        type(s(R.string.ob_password), "new password")
        tap(s(R.string.ob_sign_in))
        // The right password, typed right after a failure, still meets the hold.
        await("Slow down")
        assertFalse(AccountStore.signedIn(ctx))

        AccountStore.setResendAfter(ctx, 0) // the wait is over
        tap(s(R.string.ob_sign_in))
        await(s(R.string.ob_verify_title)) // never verified: the code page comes first
        assertTrue(AccountStore.signedIn(ctx))
    }

    @Test fun logOutClearsTheSessionHereAndOnTheServer() {
        AccountStore.signup(ctx, "Wren", email, "a password", null, "consent")
        // Keeps the bytes of the session file so they can be put back after logout.
        val session = File(ctx.filesDir, "account/session.bin").readBytes()
        var next: String? = null
        rule.setContent { Column { AccountSection(ctx) { next = it } } }
        rule.onNodeWithText("Log out").performClick()
        rule.waitUntil(10_000) { next != null }
        // AccountSection hands the next mode to its callback, and logout asks for login.
        assertEquals("login", next)
        assertFalse(AccountStore.signedIn(ctx))
        assertNull(AccountStore.email(ctx))
        // The old token no longer opens the account.
        File(ctx.filesDir, "account/session.bin").writeBytes(session)
        // me() throws AccountStore.Failure, and the 401 code shows that the restored session is no
        // longer accepted.
        val e = runCatching { AccountStore.me(ctx) }.exceptionOrNull() as AccountStore.Failure
        assertEquals(401, e.code)
    }
}
