/*
 * Asks AccountStore to resend the verification code and turns any thrown error into a failed
 * Result.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.account.AccountStore

/* Request a fresh verification code. */
internal suspend fun verifyFormResend(ctx: Context): Result<Unit> = try {
  AccountStore.resend(ctx); Result.success(Unit)
} catch (e: Throwable) {
  Result.failure(e)
}
