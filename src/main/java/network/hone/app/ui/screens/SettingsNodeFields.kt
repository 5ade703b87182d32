/*
 * Shows three full-width, single-line outlined text fields stacked in a column, for a node URL, an
 * owner and a prefix. Each field reads from and writes back to a MutableState that the caller
 * owns, so the caller keeps the values and recomposes on each edit.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.SettingsNodeFields(
    nodeUrl: MutableState<String>,
    owner: MutableState<String>,
    prefix: MutableState<String>,
) {
    OutlinedTextField(
        value = nodeUrl.value,
        onValueChange = { nodeUrl.value = it.trim() },
        label = { Text("Node URL") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = owner.value,
        onValueChange = { owner.value = it.trim() },
        label = { Text("Owner") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = prefix.value,
        onValueChange = { prefix.value = it.trim() },
        label = { Text("Prefix") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
