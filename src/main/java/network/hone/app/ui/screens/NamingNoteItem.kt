/*
 * Wraps one species as a lazy list item that shows a short dimmed note, built from a string
 * resource with the species' name filled in.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import network.hone.app.R
import network.hone.app.birds.MySpecies
import network.hone.app.ui.theme.honeTextDim

internal class NamingNoteItem(
    private val species: MySpecies,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
      // Falls back to the Latin name when no English name is known.
      val text = stringResource(R.string.orn_naming_note, species.english ?: species.latin)
      // The dim colour and small body style set the note apart from the main text.
      Text(text = text, color = honeTextDim, style = MaterialTheme.typography.bodySmall)
    }
}
