// Stands in for MapLibre Android's org.maplibre.android.maps (MapView, MapLibreMap, UiSettings,
// Projection, Style; see stubs/org/maplibre/android/MapLibre.kt). Nothing is drawn: the map keeps
// the style, sources and layers the app adds and the camera it moves to, projects positions to
// the view's pixels (Web Mercator, 512 px tiles, as MapLibre does), answers rendered-feature
// queries for the point features under a rectangle, and turns a tap on the view into a map click.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraMove
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

open class MapView(context: Context) : FrameLayout(context) {
    private var map: MapLibreMap? = null

    /** The lifecycle call the view got last ("destroy" once it is gone). */
    var state = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) {
        state = "create"; map = MapLibreMap(this)
    }
    fun onStart() { state = "start" }
    fun onResume() { state = "resume" }
    fun onPause() { state = "pause" }
    fun onStop() { state = "stop" }
    fun onDestroy() { state = "destroy"; map = null }

    /** Hands over the map once it exists; a view never created or already destroyed has none. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        map?.let { callback.onMapReady(it) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) map?.click(PointF(event.x, event.y))
        return true
    }
}

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isRotateGesturesEnabled = true
}

class Projection(private val map: MapLibreMap) {
    private fun world() = 512.0 * 2.0.pow(map.zoom)
    private fun x(lon: Double) = (lon + 180) / 360 * world()
    private fun y(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * world()

    fun toScreenLocation(latLng: LatLng): PointF = PointF(
        (x(latLng.longitude) - x(map.target.longitude) + map.view.width / 2.0).toFloat(),
        (y(latLng.latitude) - y(map.target.latitude) + map.view.height / 2.0).toFloat(),
    )

    fun fromScreenLocation(point: PointF): LatLng {
        val wx = point.x - map.view.width / 2.0 + x(map.target.longitude)
        val wy = point.y - map.view.height / 2.0 + y(map.target.latitude)
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * wy / world()))) - PI / 2)
        return LatLng(lat, wx / world() * 360 - 180)
    }
}

class MapLibreMap internal constructor(internal val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this)
    var style: Style? = null
        private set
    var target = LatLng(0.0, 0.0)
        private set
    var zoom = 0.0
        private set
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    /** The style's own JSON would come from [Style.Builder.fromUri]; the stand-in draws no base map. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        Style(builder.uri).also { style = it; callback.onStyleLoaded(it) }
    }

    fun moveCamera(update: CameraUpdate) {
        val move = update as CameraMove
        move.target?.let { target = it }
        zoom = move.zoom
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    internal fun click(point: PointF) {
        val at = projection.fromScreenLocation(point)
        clickListeners.any { it.onMapClick(at) }
    }

    /** Point features of the named layers whose position falls inside [box]. */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> {
        val st = style ?: return emptyList()
        return layerIds.mapNotNull { st.getLayer(it) }.flatMap { layer ->
            (st.getSource(layer.sourceId) as? GeoJsonSource)?.querySourceFeatures(null).orEmpty().filter { f ->
                val p = f.geometry() as? Point ?: return@filter false
                val s = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                box.contains(s.x, s.y)
            }
        }
    }
}

class Style(val uri: String) {
    private val sources = linkedMapOf<String, Source>()
    private val layers = linkedMapOf<String, Layer>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri = ""
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layers[layer.id] = layer
    }

    fun getSource(id: String): Source? = sources[id]
    fun getLayer(id: String): Layer? = layers[id]
    fun getLayers(): List<Layer> = layers.values.toList()
}
