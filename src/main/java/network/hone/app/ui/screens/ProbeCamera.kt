package network.hone.app.ui.screens

import network.hone.app.station.AacDecoder
import network.hone.app.station.FoundCamera
import network.hone.app.station.ProbeResult
import network.hone.app.station.StationSetup
import network.hone.app.station.StationStore

/**
 * Connect to [camera] with [user] and [pass] through [StationSetup.connect], decoding audio with
 * [AacDecoder] and reading the camera's MAC from [StationStore]. Any failure becomes a failed [Result].
 */
internal fun probeCamera(camera: FoundCamera, user: String, pass: String): Result<ProbeResult> = runCatching {
    // connect gets a factory, not an instance, for the decoder; any throw inside runCatching
    // becomes a failed Result.
    StationSetup.connect(camera, user, pass, aac = { AacDecoder(it) }, arpMac = StationStore::arpMac)
}
