// Stands in for MapLibre Android's org.maplibre.android.style.sources.Source and GeoJsonSource
// (see stubs/org/maplibre/android/MapLibre.kt): a GeoJSON source keeps the JSON it was given and
// reads its features back with the real GeoJSON library (org.maplibre.geojson).
package org.maplibre.android.style.sources

import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, private val geoJson: String) : Source(id) {
    /** Every feature of the source; a bare geometry reads as one feature without properties. */
    fun querySourceFeatures(filter: Expression?): List<Feature> {
        check(filter == null) { "filters are not drawn by this stand-in" }
        return when (JSONObject(geoJson).getString("type")) {
            "FeatureCollection" -> FeatureCollection.fromJson(geoJson).features().orEmpty()
            "Feature" -> listOf(Feature.fromJson(geoJson))
            else -> listOf(Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":$geoJson}"))
        }
    }
}
