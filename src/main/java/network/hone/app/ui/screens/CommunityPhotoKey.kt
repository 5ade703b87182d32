/*
 * Maps a list index to the key of the photo at that index.
 */
package network.hone.app.ui.screens

import org.json.JSONObject

internal class CommunityPhotoKey(
    private val key: (JSONObject) -> String,
    private val items: List<JSONObject>,
) : (Int) -> String {
    override fun invoke(i: Int) = key(items[i])
}
