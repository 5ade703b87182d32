package network.hone.app.ui.screens

import network.hone.app.station.AacDecoder
import network.hone.app.station.FoundCamera
import network.hone.app.station.ProbeResult
import network.hone.app.station.StationSetup
import network.hone.app.station.StationStore

/**
 * Connect to [camera] with [user] and [pass] through [StationSetup.connect], decoding audio with
 * [AacDecoder] and handing the connection to [StationStore]. Any failure becomes a failed [Result].
 */
internal fun probeCamera(camera: FoundCamera, user: String, pass: String): Result<ProbeResult> = runCatching {
    // connect gets factories, not instances, for the decoder and the handler; any throw inside
    // runCatching becomes a failed Result.
    StationSetup.connect(camera, user, pass, decoderFactory = { AacDecoder(it) }, handlerFactory = StationStore::connectHandler)
}
