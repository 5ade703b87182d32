/*
 * Verifies the entered code on the IO dispatcher, then calls onDone on success or puts the
 * exception message into err.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyFormSubmit(
  ctx: Context,
  code: MutableState<String>,
  onDone: () -> Unit,
  err: MutableState<String?>,
) {
  val result = withContext(Dispatchers.IO) { verifyFormVerify(ctx, code) }
  if (result.isSuccess) onDone()
  result.exceptionOrNull()?.let { e -> err.value = e.message }
}
