package network.hone.app.data

/**
 * Signs enrollment txs and batched reading commits and POSTs them. A rejected or offline
 * commit returns a non-accepted response.
 *
 * When a [DeviceSyncEngine] is installed, posting goes through it: the commit is signed
 * against the base and expected value the engine supplies.
 */
class SensorCommitClient(
    private val chainId: String,
    private val transport: SensorTransport,
) {
    private var sync: DeviceSyncEngine? = null

    constructor(chainId: String, transport: SensorTransport, sync: DeviceSyncEngine?) : this(chainId, transport) {
        this.sync = sync
    }

    /** Enroll or replace (or revoke with a blank key) a device key, signed with the
     *  owner's posting key. */
    fun enrollDevice(
        sensorId: String,
        owner: String,
        devicePublicKeyHex: String,
        ownerPostingSigner: SensorSigner,
    ): SensorHttpResponse {
        val tx = SensorWire.sensorKeyRegister(chainId, sensorId, owner, devicePublicKeyHex)
        val sig = ownerPostingSigner.sign(tx.toByteArray()).toHex()
        return transport.post(
            "/api/sensor/key-register",
            SensorWire.enrollmentBody(sensorId, owner, devicePublicKeyHex, sig),
        )
    }

    /** Clear the delegated device key (blank key = revoke). */
    fun revokeDevice(sensorId: String, owner: String, ownerPostingSigner: SensorSigner): SensorHttpResponse =
        enrollDevice(sensorId, owner, "", ownerPostingSigner)

    /** Post one batch, device-signed. Goes through the sync engine when installed. */
    fun postReading(batch: SensorReadingBatch, signer: SensorSigner): SensorHttpResponse {
        // Without an engine, the batch is signed with no base or expected value, and transport
        // exceptions reach the caller.
        val engine = sync ?: run {
            val tx = SensorWire.sensorDataCommit(chainId, batch)
            val sig = signer.sign(tx.toByteArray()).toHex()
            return transport.post("/api/sensor/commit", SensorWire.commitBody(batch, sig))
        }
        // Sign against the base and expected value the engine hands in; keep the last
        // transport response to return it.
        var raw: SensorHttpResponse? = null
        val outcome = engine.submit(batch.sensorId, { base, expected ->
            val tx = SensorWire.sensorDataCommit(chainId, batch, base, expected)
            val sig = signer.sign(tx.toByteArray()).toHex()
            // A thrown transport error becomes status 0 with its message, so the engine sees a
            // failed post instead of an exception.
            val r = runCatching {
                transport.post("/api/sensor/commit", SensorWire.commitBody(batch, sig, base, expected))
            }.getOrElse { SensorHttpResponse(0, it.message ?: "error") }
            // Overwritten on every engine call, so only the last attempt's response is returned.
            raw = r
            DeviceSyncEngine.Post(r.status, r.body)
        })
        // Paused takes precedence over any recorded response.
        if (outcome == DeviceSyncEngine.Outcome.Paused) {
            return SensorHttpResponse(0, "paused: this device's history doesn't match the chain")
        }
        // Null means the engine never called the post lambda.
        return raw ?: SensorHttpResponse(0, "offline")
    }
}

/**
 * Masking avoids sign extension: byte -1 becomes 255 and prints "ff".
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
