package network.hone.app.station

import org.json.JSONObject

/**
 * A stored station record. [json] and [of] convert it to and from its JSON
 * form; empty or "null" `onvif` and `cell` values read back as null.
 */
data class Station(
    val id: String,
    val label: String,
    val host: String,
    val port: Int,
    val path: String,
    val onvif: String?,
    val codec: String,
    val rate: Int,
    val tier: String,            // "C" when missing from JSON
    val cell: String?,
    val idSource: String,
    val enabled: Boolean,        // true when missing from JSON
    val addedMs: Long,
) {
    /**
     * Absent onvif and cell are written as JSONObject.NULL, so the keys stay present; reading them
     * back with optString gives the text "null", which of() filters out.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("label", label)
        .put("host", host).put("port", port).put("path", path)
        .put("onvif", onvif ?: JSONObject.NULL)
        .put("codec", codec).put("rate", rate).put("tier", tier)
        .put("cell", cell ?: JSONObject.NULL).put("id_source", idSource)
        .put("enabled", enabled).put("added_ms", addedMs)

    companion object {
        // Missing id, host, port or path throws JSONException; the other fields fall back to empty
        // text or 0, with tier "C" and enabled true.
        fun of(j: JSONObject) = Station(
            id = j.getString("id"), label = j.optString("label"),
            host = j.getString("host"), port = j.getInt("port"),
            path = j.getString("path"),
            onvif = j.optString("onvif").takeIf { it.isNotEmpty() && it != "null" },
            codec = j.optString("codec"), rate = j.optInt("rate"),
            tier = j.optString("tier", "C"),
            cell = j.optString("cell").takeIf { it.isNotEmpty() && it != "null" },
            idSource = j.optString("id_source"),
            enabled = j.optBoolean("enabled", true),
            addedMs = j.optLong("added_ms"),
        )
    }
}
