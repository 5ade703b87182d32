/*
 * Renders one Flipper's status block into a caller's column: a link line with a green or amber
 * dot, a status line, a relay note, and an identifier line. The relay note reads the third value
 * of index as a minute count and weighs it against the device's last sighting.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeText

/** The colored link line, relay note, and identifiers of one Flipper. */
class FlipperStatusContent(
    private val info: FlipperInfo,
    private val index: MutableState<Triple<Int, Int, Long>?>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(if (info.connected) honeGreen else honeAmber)
            Spacer(Modifier.width(10.dp))
            Text(
                if (info.connected) "Connected to this phone" else "Not near this phone",
                color = honeText, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
        }
        Dim(statusLine(info))

        val idx = index.value
        // Minutes become milliseconds. With no index yet this is 0, which reaches the last branch
        // for any non-negative lastSeenMs when not connected.
        val lastRelayed = (idx?.third ?: 0L) * 60_000L
        Dim(when {
            info.connected -> "Relayed by this phone." +
                    if (info.queued > 0) " ${info.queued} waiting for a connection." else ""
            // Needs more than a two-minute gap: with lastSeenMs 600,000, a relay at 720,000 ms is
            // not enough but 780,000 is.
            lastRelayed > info.lastSeenMs + 2 * 60_000L ->
                "Another HONE phone relayed it ${flAgo(lastRelayed)}."
            else -> "Nobody has relayed it since. It keeps its readings and sends them " +
                    "when a HONE phone is near."
        })
        Tech("id ${info.id} · owner ${info.owner.ifEmpty { "?" }} · " +
                "${info.caps.joinToString(" ")} · ${info.rssi} dBm")
    }
}
