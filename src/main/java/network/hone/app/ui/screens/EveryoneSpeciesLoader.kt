/*
 * Fetches the species list as a JSON array and maps each object to a PublicSpecies. Any fetch or
 * parse failure yields an empty list.
 */
package network.hone.app.ui.screens

import network.hone.app.birds.BirdsSync

import org.json.JSONArray

internal suspend fun loadEveryoneSpecies(): List<PublicSpecies> = runCatching {
    // photos and rare default to 0 when absent. A missing latin, sightings, cells or last_window
    // fails the whole load.
    val arr = JSONArray(BirdsSync.getJson("/species"))
    (0 until arr.length()).map { val o = arr.getJSONObject(it); PublicSpecies(
        latin = o.getString("latin"), sightings = o.getInt("sightings"), cells = o.getInt("cells"),
        photos = o.optInt("photos"), lastWindow = o.getLong("last_window"), rare = o.optInt("rare"),
    ) }
}.getOrDefault(emptyList())
