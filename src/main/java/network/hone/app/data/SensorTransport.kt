package network.hone.app.data

/** Posts a JSON body to a chain path; a refusal comes back as a non-2xx response. */
fun interface SensorTransport {
    fun post(path: String, body: String): SensorHttpResponse
}
