/*
 * Disposes a Compose effect by detaching the lifecycle observer and shutting down the map view.
 */
package network.hone.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class MapViewDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Pause, stop and destroy run in lifecycle order, because the removed observer no longer
        // forwards these events.
        mapView.onPause(); mapView.onStop(); mapView.onDestroy()
    }
}
