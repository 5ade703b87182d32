/*
 * Pairs an HTTP status with its body for commit results.
 */
package network.hone.app.data

data class SensorHttpResponse(val status: Int, val body: String) {
    /**
     * Needs a 2xx status and literal accepted-true text, so status 0 fails.
     */
    val accepted: Boolean get() = status in 200..299 && body.contains("\"accepted\":true")
}
