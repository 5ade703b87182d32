/*
 * The map GeoJSON is returned as a string, and infoText receives a status message as a side
 * effect. A failure anywhere in fetching or parsing lands in getOrElse, which returns an empty
 * FeatureCollection and sets "map data unavailable".
 */
package network.hone.app.ui.screens

import androidx.compose.runtime.MutableState
import network.hone.app.birds.BirdsSync
import network.hone.app.sightings.Cells
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches /map cells at resolution [res] and converts them to a GeoJSON
 * FeatureCollection of cell polygons. Geometry is computed client-side
 * from each cell id.
 */
suspend fun birdMapFeatureCollection(res: Int, infoText: MutableState<String>): String {
    return runCatching {
        val arr = JSONArray(BirdsSync.getJson("/map?res=$res"))
        val features = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val cell = o.getString("cell")
            // A cell with no boundary is skipped, but it is still counted in the message set at
            // the end.
            val ring = Cells.boundary(cell) ?: continue
            val coords = JSONArray()
            // GeoJSON positions are [lng, lat], so each (lat, lng) pair is written in swapped
            // order.
            for ((lat, lng) in ring) coords.put(JSONArray().put(lng).put(lat))
            // An empty ring makes ring[0] throw, which sends the whole call to the fallback. A
            // 6-vertex ring becomes 7 positions.
            coords.put(JSONArray().put(ring[0].second).put(ring[0].first)) // close ring
            // If a "sightings" or "species" field is missing, getInt throws and the fallback
            // result is returned.
            features.put(JSONObject()
                .put("type", "Feature")
                .put("properties", JSONObject()
                    .put("n", o.getInt("sightings"))
                    .put("species", o.getInt("species")))
                .put("geometry", JSONObject()
                    .put("type", "Polygon")
                    .put("coordinates", JSONArray().put(coords))))
        }
        // The count comes from the raw server array, so it can be larger than the number of
        // features.
        infoText.value = "${arr.length()} areas with sightings"; JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }.getOrElse { infoText.value = "map data unavailable"; """{"type":"FeatureCollection","features":[]}""" }
}
