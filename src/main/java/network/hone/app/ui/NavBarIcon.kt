package network.hone.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.ornNight

/**
 * Reuses the tab label as the icon's content description, so spoken and visible text match.
 */
@Composable internal fun NavBarIcon(dest: Dest) {
  Icon(dest.icon, contentDescription = dest.label)
}

/** The tab's glyph in NavBarContent's colours: selected is white in hone mode and ornNight
 *  otherwise, unselected honeTextDim. */
@Composable internal fun NavGlyph(dest: Dest, selected: Boolean, hone: Boolean) {
  Icon(dest.icon, contentDescription = dest.label, tint = if (!selected) honeTextDim else if (hone) Color.White else ornNight)
}
