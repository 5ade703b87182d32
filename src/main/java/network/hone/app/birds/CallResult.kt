/*
 * Holds a call's outcome: either recordings, or a reason they're unavailable.
 */
package network.hone.app.birds

sealed class CallResult {
    data class Ok(val recordings: List<XcRecording>) : CallResult()
    data class Unavailable(val reason: String) : CallResult()
}
