/*
 * Draws the shell's top bar, which is only the app's name from string resources as one full-width
 * line of title text.
 */
package network.hone.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import network.hone.app.R
import network.hone.app.ui.theme.honeText

/** The shell's top bar: the app's name. */
@Composable internal fun HoneTopBar() {
  // The 20 dp side and 12 dp vertical padding set the bar's height around that single line.
  Text(stringResource(R.string.app_name), Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
    color = honeText, style = MaterialTheme.typography.titleLarge)
}
