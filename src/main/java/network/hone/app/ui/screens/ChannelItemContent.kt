/*
 * Renders the channel at a given list index as a SensorCard; the index must be within the list.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import network.hone.app.data.SensorChannel

class ChannelItemContent(private val items: List<SensorChannel>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        SensorCard(ch)
    }
}
