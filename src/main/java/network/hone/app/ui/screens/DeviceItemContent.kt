/*
 * Renders the device at a list index as a HoneDeviceCard, green when its signature checks out and
 * amber otherwise, with owner, battery and pause notes, an optional history warning and a
 * technical line.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import network.hone.app.data.HoneDevice
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeText

class DeviceItemContent(private val items: List<HoneDevice>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        HoneDeviceCard(device)
    }
}

/** One HONE device heard through announces: who owns it, whether its signatures check out, and how it's doing. */
@Composable
internal fun HoneDeviceCard(d: HoneDevice) = HoneBox(color = if (d.signatureOk) honeGreen else honeAmber) {
    // Only the first six characters of the device id are shown.
    Text("Flipper ${d.deviceId.take(6)}", color = honeText)
    // Empty parts drop out before joining, so a device with battery 150 that isn't paused shows
    // only the signature and owner notes.
    Dim(listOf(
        if (d.signatureOk) "signed" else "signature not checked",
        when (d.chainOwnerOk) { true -> "owner @${d.owner} on chain"; false -> "owner not on chain"; null -> "owner @${d.owner}" },
        if (d.batteryPct in 0..100) "battery ${d.batteryPct}%" + (if (d.extPower) ", charging" else "") else "",
        if (d.paused) "paused" else "",
    ).filter { it.isNotEmpty() }.joinToString(" · "))
    if (d.historyMismatch) Dim("Its history doesn't match what HONE has.", color = honeAmber)
    Tech("seen ${flAgo(d.lastSeenMs)} · ${d.rssi} dBm · relayed ${d.relayed} · queued ${d.queued} · ${d.caps.joinToString(" ")}")
}
