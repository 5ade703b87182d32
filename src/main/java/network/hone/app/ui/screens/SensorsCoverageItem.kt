package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import network.hone.app.sightings.LiveCoverage

// List item with the live coverage card; its action turns on the Find My flag.
internal class SensorsCoverageItem(
    private val coverageState: State<LiveCoverage>,
    private val showFindMyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading through the delegate inside the composable subscribes this item, so it
        // recomposes whenever coverage changes.
        val coverage by coverageState
        CoverageCard(
            coverage = coverage,
            onFindMy = { showFindMyState.value = true },
        )
    }
}
