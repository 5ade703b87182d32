/*
 * Wraps one species as a lazy list item that renders WeekStrip for that species.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import network.hone.app.birds.MySpecies

internal class WeekStripItem(
    private val species: MySpecies,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
      WeekStrip(species)
    }
}
