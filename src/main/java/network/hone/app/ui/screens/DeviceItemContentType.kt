/*
 * Maps a device list index to a content type by applying the function to that item.
 */
package network.hone.app.ui.screens

import network.hone.app.data.HoneDevice

class DeviceItemContentType(
    private val contentType: (HoneDevice) -> Any?,
    private val items: List<HoneDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
