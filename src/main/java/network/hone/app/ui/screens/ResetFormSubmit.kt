package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Submit a password reset with the emailed code and the new password. On
 * success the password field is cleared and the email is handed to onDone.
 */
internal suspend fun resetFormSubmit(
  ctx: Context,
  email: MutableState<String>,
  code: MutableState<String>,
  pw: MutableState<String>,
  onDone: (String) -> Unit,
  err: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  val result = withContext(Dispatchers.IO) { finishReset(ctx, email, code, pw) }
  if (result.isSuccess) { pw.value = ""; onDone(email.value) }
  result.exceptionOrNull()?.let { e -> err.value = e.message }
  // Runs after either outcome, so the busy flag is cleared whether the request succeeded or
  // failed. On success, onDone has already run by then.
  busy.value = false
}
