/*
 * Maps a list index to a key by applying the function to that item.
 */
package network.hone.app.ui.screens

import network.hone.app.data.SensorChannel

class ChannelItemKey(
    private val key: (SensorChannel) -> Any?,
    private val items: List<SensorChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
