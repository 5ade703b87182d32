package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import network.hone.app.data.HoneDevice

class DeviceItemContent(private val items: List<HoneDevice>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes the captured list directly; an index past its end throws here.
        val device = items[index]
        HoneDeviceCard(device)
    }
}
