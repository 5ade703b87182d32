package network.hone.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

// Detaches the lifecycle observer and shuts the map view down when the effect leaves composition.
class BirdMapDisposeResult(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so later lifecycle events no longer reach a map view being torn down.
        lifecycle.removeObserver(observer)
        // Pause and stop run before destroy.
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
