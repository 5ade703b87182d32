package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import network.hone.app.account.AccountStore

/**
 * Complete the password reset with [AccountStore.resetFinish] for [email], the confirmation [code]
 * and the new password [pw], returning [Unit] on success and the failure otherwise.
 */
internal fun finishReset(context: Context, email: MutableState<String>, code: MutableState<String>, pw: MutableState<String>): Result<Unit> =
    runCatching {
        // The field values are read when this runs, and any throw from resetFinish becomes a
        // failed Result.
        AccountStore.resetFinish(context, email.value, code.value, pw.value)
    }
