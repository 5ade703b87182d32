/*
 * Chooses a row button's label from a caller-owned flag: "Move home here" once a home is set,
 * otherwise "Set home here".
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.HomeButtonLabel(homeSet: MutableState<Boolean>) {
    Text(if (homeSet.value) "Move home here" else "Set home here")
}
