/*
 * Renders the send button text from the shared busy flag, showing a checking label while the flag
 * is set and a review label otherwise.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SendFlowButtonLabel(
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (busyState.value) "Checking…" else "Review")
    }
}
