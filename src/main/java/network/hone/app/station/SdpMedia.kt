/*
 * One SDP media description as produced by Sdp.parse.
 */
package network.hone.app.station

data class SdpMedia(
    val type: String, val payloadType: Int, val encoding: String, val clockRate: Int,
    val channels: Int, val control: String?, val fmtp: Map<String, String>,
)
