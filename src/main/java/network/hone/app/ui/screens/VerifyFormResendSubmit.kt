/*
 * Runs the code resend off the main thread and reports the outcome to the screen through Compose
 * state.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyFormResendSubmit(
  ctx: Context,
  sent: String,
  info: MutableState<String>,
  err: MutableState<String?>,
) {
  val result = withContext(Dispatchers.IO) { verifyFormResend(ctx) }
  if (result.isSuccess) info.value = sent
  // On failure info keeps its old text and err takes the exception message, which may be null.
  result.exceptionOrNull()?.let { e -> err.value = e.message }
}
