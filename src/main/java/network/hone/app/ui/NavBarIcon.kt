package network.hone.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Reuses the tab label as the icon's content description, so spoken and visible text match.
 */
@Composable internal fun NavBarIcon(dest: Dest) {
  Icon(dest.icon, contentDescription = dest.label)
}
