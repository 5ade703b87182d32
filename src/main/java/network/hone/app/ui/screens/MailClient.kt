package network.hone.app.ui.screens

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.account.AccountStore
import network.hone.app.sightings.IdKeys
import network.hone.app.sightings.RoleKeys

/**
 * The account screens' email-and-password calls: each runs one [AccountStore] request off the main
 * thread and hands back what came of it, for the screen to act on or put in words ([replyError]).
 */
object MailClient {
    sealed interface Reply
    /** Signed up, in or reset: the account key pair (from the seat key) the server seals to. */
    class Signed(val pk: ByteArray, val sk: ByteArray) : Reply
    /** Signed in, but the email is not verified yet. */
    object Limbo : Reply
    class Started(val mailEnabled: Boolean) : Reply
    class Limited(val retryAfter: Long) : Reply
    class Verified(val account: String?, val sctSealB64: String?) : Reply
    class WrongCode(val attemptsLeft: Int) : Reply
    object Gone : Reply
    class Failed(val message: String) : Reply

    suspend fun signUp(ctx: Context, name: String, email: String, password: String, ref: String?, consentText: String): Reply =
        io { AccountStore.signup(ctx, name, email, password, ref, consentText); signed(ctx) }

    suspend fun signIn(ctx: Context, email: String, password: String): Reply =
        held(ctx) ?: io { AccountStore.login(ctx, email, password); if (AccountStore.verified(ctx)) signed(ctx) else Limbo }

    suspend fun resetStart(ctx: Context, email: String): Reply =
        io { Started(AccountStore.resetStartReply(ctx, email).optBoolean("mail", true)) }

    suspend fun reset(ctx: Context, email: String, code: String, password: String): Reply =
        io { AccountStore.resetFinish(ctx, email, code, password); signed(ctx) }

    suspend fun verify(ctx: Context, code: String): Reply = io {
        val j = AccountStore.verify(ctx, code)
        Verified(j.optString("account").ifEmpty { null }, j.optString("sct_seal").ifEmpty { null })
    }

    /** The code goes to the signed-in account's [email]. */
    suspend fun resend(ctx: Context, email: String): Reply =
        held(ctx) ?: io { Started(AccountStore.resend(ctx).optBoolean("mail", true)) }

    /** The server key sealed to the account key, or null when it doesn't open with [sk]. */
    fun openSealedServerKey(sk: ByteArray?, sealB64: String): ByteArray? = sk?.let {
        runCatching { IdKeys.open(it, IdKeys.xPub(it), "hone-sct", Base64.decode(sealB64, Base64.DEFAULT)) }.getOrNull()
    }

    private fun signed(ctx: Context): Signed {
        val sk = IdKeys.edPrivToX(RoleKeys.seatSeed(ctx))
        return Signed(IdKeys.xPub(sk), sk)
    }

    /** Still inside the window that failed attempts set ([AccountStore.setResendAfter]). */
    private fun held(ctx: Context): Limited? {
        val s = (AccountStore.resendAfter(ctx) - System.currentTimeMillis() + 999) / 1000
        return if (s > 0) Limited(s) else null
    }

    private suspend fun io(call: () -> Reply): Reply = withContext(Dispatchers.IO) {
        try {
            call()
        } catch (e: AccountStore.Failure) {
            when {
                e.code == 429 -> Limited(e.body.optLong("retry_after", 60))
                e.code == 410 -> Gone
                e.body.has("attempts_left") -> WrongCode(e.body.optInt("attempts_left"))
                else -> Failed(e.message.orEmpty())
            }
        }
    }
}

/** A failed [MailClient] reply in words. */
fun replyError(r: MailClient.Reply): String = when (r) {
    is MailClient.Failed -> r.message
    is MailClient.Limited -> "Slow down: try again in ${r.retryAfter}s."
    is MailClient.WrongCode -> "That code is wrong."
    is MailClient.Gone -> "Code expired. Send a new one."
    else -> "Something went wrong. Try again."
}
