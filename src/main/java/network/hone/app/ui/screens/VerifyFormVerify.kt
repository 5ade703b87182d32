/*
 * Sends the current code text to AccountStore.verify and wraps success or any thrown Throwable in
 * a Result.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import network.hone.app.account.AccountStore

internal suspend fun verifyFormVerify(ctx: Context, code: MutableState<String>): Result<Unit> = try {
  AccountStore.verify(ctx, code.value); Result.success(Unit)
} catch (e: Throwable) {
  Result.failure(e)
}
