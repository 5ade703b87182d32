package network.hone.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.station.FoundCamera
import network.hone.app.station.ProbeResult
import network.hone.app.station.RtspException

/**
 * Run the Add Camera [probeCamera] IO branch: record the [probe] result and step to `tier`,
 * or map the failure to its error message and go back to `login`. An RTSP 401 maps to
 * [errLogin], 415 to [errAudio], anything else to [errReach].
 */
internal suspend fun runAddCameraProbe(
    camera: FoundCamera,
    user: MutableState<String>,
    pass: MutableState<String>,
    probe: MutableState<ProbeResult?>,
    step: MutableState<String>,
    errLogin: String,
    errAudio: String,
    errReach: String,
    err: MutableState<String?>,
) {
    // The probe runs on IO. The state writes below happen after withContext returns, on the
    // caller's context.
    val result = withContext(Dispatchers.IO) { probeCamera(camera, user.value, pass.value) }
    result
        .onSuccess {
            probe.value = it
            step.value = "tier"
        }
        .onFailure {
            // Any throwable that is not an RtspException casts to null, so it goes to errReach, as
            // do unlisted codes.
            err.value = when ((it as? RtspException)?.code) {
                401 -> errLogin
                415 -> errAudio
                else -> errReach
            }
            // Go back to login so the credentials can be entered again.
            step.value = "login"
        }
}
