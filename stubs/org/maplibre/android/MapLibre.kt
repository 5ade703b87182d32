// Stands in for MapLibre Android's org.maplibre.android.MapLibre (org.maplibre.gl:android-sdk),
// whose native renderer does not load on this JVM. Together with the other files under
// stubs/org/maplibre/ it keeps what the app hands the map (style, sources, layers, camera, click
// listeners) so a test can read what the map shows. Only the members the app calls are here.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /** The one instance, made on first use, as the real one must be before a MapView. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
