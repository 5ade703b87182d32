// Stands in for MapLibre Android's org.maplibre.android.camera.CameraUpdate and
// CameraUpdateFactory (see stubs/org/maplibre/android/MapLibre.kt): an update is a new target
// and/or zoom that MapLibreMap.moveCamera applies.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

interface CameraUpdate

/** A move to [target] (kept when null) at [zoom]. */
class CameraMove(val target: LatLng?, val zoom: Double) : CameraUpdate

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraMove(latLng, zoom)

    @JvmStatic
    fun zoomTo(zoom: Double): CameraUpdate = CameraMove(null, zoom)
}
