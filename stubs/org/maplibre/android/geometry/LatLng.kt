// Stands in for MapLibre Android's org.maplibre.android.geometry.LatLng (see stubs/org/maplibre/android/MapLibre.kt).
package org.maplibre.android.geometry

class LatLng(var latitude: Double, var longitude: Double) {
    override fun toString() = "LatLng [latitude=$latitude, longitude=$longitude]"
}
