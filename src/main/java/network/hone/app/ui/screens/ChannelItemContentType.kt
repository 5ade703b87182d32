/*
 * Maps a list index to a content type by applying the function to that item.
 */
package network.hone.app.ui.screens

import network.hone.app.data.SensorChannel

class ChannelItemContentType(
    private val contentType: (SensorChannel) -> Any?,
    private val items: List<SensorChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
