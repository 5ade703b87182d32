/*
 * The signed texts are built by string concatenation, so their field order stays fixed. The POST
 * bodies come from JSONObject and add the signature beside the fields. For each submission, build
 * the text and the body from the same values.
 */
package network.hone.app.data

import network.hone.app.telemetry.Canonical
import org.json.JSONObject

/** The signed texts (fixed field order) and POST bodies of sensor enrolment and commits. */
object SensorWire {
    /**
     * Turns a string into a JSON string value so it can sit between the hand-written keys.
     */
    private fun str(s: String) = Canonical.encode(s)

    fun sensorKeyRegister(chainId: String, sensorId: String, owner: String, devicePublicKeyHex: String): String =
        "{\"chain_id\":${str(chainId)},\"type\":\"SENSOR_KEY_REGISTER\",\"sensor_id\":${str(sensorId)}," +
            "\"owner\":${str(owner)},\"device_pubkey\":${str(devicePublicKeyHex)},\"signed_by\":${str(owner)}}"

    /**
     * Unlike the signed text, this body carries no chain_id, type or signed_by.
     */
    fun enrollmentBody(sensorId: String, owner: String, devicePublicKeyHex: String, signatureHex: String): String =
        JSONObject().put("sensor_id", sensorId).put("owner", owner)
            .put("device_pubkey", devicePublicKeyHex).put("signature", signatureHex).toString()

    /** With a [seq] the device-log pair is appended as [DeviceSyncEngine.withDeviceLog] does. */
    fun sensorDataCommit(chainId: String, b: SensorReadingBatch, seq: Long? = null, prevHead: String? = null): String =
        DeviceSyncEngine.withDeviceLog(
            "{\"chain_id\":${str(chainId)},\"type\":\"SENSOR_DATA_COMMIT\",\"sensor_id\":${str(b.sensorId)}," +
                "\"owner\":${str(b.owner)},\"batch_hash\":${str(b.batchHash)},\"reading_count\":${b.readingCount}," +
                "\"sensor_type\":${str(b.sensorType)},\"signed_by\":${str(b.owner)}}",
            seq, prevHead,
        )

    /**
     * seq is written only when given, and prev_head only when seq is also given; pass the same seq
     * and prevHead used for sensorDataCommit.
     */
    fun commitBody(b: SensorReadingBatch, signatureHex: String, seq: Long? = null, prevHead: String? = null): String =
        JSONObject().put("sensor_id", b.sensorId).put("owner", b.owner).put("batch_hash", b.batchHash)
            .put("reading_count", b.readingCount).put("sensor_type", b.sensorType)
            .apply { if (seq != null) { put("seq", seq); prevHead?.let { put("prev_head", it) } } }
            .put("signature", signatureHex).toString()
}
