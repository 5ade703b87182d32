/*
 * Fetches the community map at res 9 as a JSON array, or null on any failure.
 */
package network.hone.app.ui.screens

import network.hone.app.birds.BirdsSync
import org.json.JSONArray

fun fetchCommunity(): JSONArray? = runCatching {
    JSONArray(BirdsSync.getJson("/map?res=9"))
}.getOrNull()
