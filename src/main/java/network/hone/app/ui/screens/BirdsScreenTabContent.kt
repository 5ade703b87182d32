/*
 * Draws the birds screen's section tabs as a composable function object, reading and writing the
 * selected index through a MutableIntState owned by the caller.
 */
package network.hone.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import network.hone.app.R
import network.hone.app.ui.FitText

// Renders one tab per section; clicking a tab stores its index in the shared state.
internal class BirdsScreenTabContent(private val tabState: MutableIntState) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // List order fixes each tab's index: 0 mine, 1 around, 2 everyone, 3 map.
        val tabs = listOf(
            stringResource(R.string.bd_tab_mine),
            stringResource(R.string.bd_tab_around),
            stringResource(R.string.bd_tab_everyone),
            stringResource(R.string.bd_tab_map),
        )
        tabs.forEachIndexed { i, label ->
            val selected = tabState.intValue == i
            // Keyed on i so each tab keeps one click lambda across recompositions; writing i
            // recomposes with that tab selected.
            val onClick = remember(i) { { tabState.intValue = i } }
            Tab(
                selected = selected,
                onClick = onClick,
                text = { FitText(label) },
            )
        }
    }
}
