/*
 * Wraps one species as a lazy list item that renders CallPlayer with the species' Latin name.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import network.hone.app.birds.MySpecies

internal class CallPlayerItem(
    private val species: MySpecies,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
      CallPlayer(species.latin)
    }
}
