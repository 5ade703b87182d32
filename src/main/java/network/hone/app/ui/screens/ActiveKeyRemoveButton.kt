/*
 * Renders a button that deletes the stored active key, hides the confirmation, bumps a counter and
 * then runs the caller's callback.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import network.hone.app.data.ActiveKeyVault

class ActiveKeyRemoveButton(
    private val ctx: Context,
    private val onChanged: () -> Unit,
    private val confirmRemove: MutableState<Boolean>,
    private val tick: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // The vault is cleared before the tick and callback, so anything they trigger already sees
        // no key.
        TextButton(onClick = { ActiveKeyVault.remove(ctx); confirmRemove.value = false; tick.intValue++; onChanged() }) { Text("Remove key") }
    }
}
