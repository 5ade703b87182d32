package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run the [startReset] IO branch: record the returned message (null when empty) and mark [sent], or
 * fill the raw [err] message, then end the [busy] state. [email] is the address being reset and
 * the [msg], [sent], [err], and [busy] holders are [ResetForm]'s own state.
 */
internal suspend fun runResetRequest(
    context: Context,
    email: MutableState<String>,
    msg: MutableState<String?>,
    sent: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val r = withContext(Dispatchers.IO) { startReset(context, email) }
    r.onSuccess {
        // An empty message is stored as null, not as an empty string.
        msg.value = it.ifEmpty { null }
        sent.value = true
    }.onFailure { err.value = it.message }
    // busy clears on both outcomes, and only after msg and sent, or err, is set.
    busy.value = false
}
