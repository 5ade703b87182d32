/*
 * Carries an RTSP failure with its numeric status code and message.
 */
package network.hone.app.station

class RtspException(val code: Int, message: String) : Exception(message)
