package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import network.hone.app.account.AccountStore

/**
 * Start the password reset for [email] with [AccountStore.resetStart], returning its message on
 * success and the failure otherwise.
 */
internal fun startReset(context: Context, email: MutableState<String>): Result<String> =
    runCatching { AccountStore.resetStart(context, email.value) }
