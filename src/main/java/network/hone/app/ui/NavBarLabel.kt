/*
 * Shows a tab's label text through FitText.
 */
package network.hone.app.ui

import androidx.compose.runtime.Composable

@Composable internal fun NavBarLabel(dest: Dest) {
  FitText(dest.label)
}
