/*
 * Maps a list index to the content type of the photo object at that index.
 */
package network.hone.app.ui.screens

import org.json.JSONObject

internal class CommunityPhotoContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
