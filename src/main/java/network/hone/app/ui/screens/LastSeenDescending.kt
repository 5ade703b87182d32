/*
 * Orders devices most recently seen first by comparing last-seen times in reverse.
 */
package network.hone.app.ui.screens

import network.hone.app.data.HoneDevice

class LastSeenDescending : Comparator<HoneDevice> {
    override fun compare(a: HoneDevice, b: HoneDevice): Int =
        compareValues(b.lastSeenMs, a.lastSeenMs)
}
