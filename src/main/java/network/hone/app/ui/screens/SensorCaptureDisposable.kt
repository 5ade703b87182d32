package network.hone.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import network.hone.app.data.SensorCapture
import network.hone.app.sightings.SightingsEngine

class SensorCaptureDisposable(
    private val capture: SensorCapture,
    private val runningState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared on every dispose, even when capture is left running, so the visible flag never
        // outlives the screen.
        SightingsEngine.uiVisible = false
        // On leaving the screen, stop the capture unless it is flagged as running.
        if (!runningState.value) capture.stop()
    }
}
