/*
 * Fetches up to 2000 frame rows for this owner, keeps those whose sensor_id contains this sensor's
 * id, and reduces them to a count, a chain_ok count and the newest t_min.
 */
package network.hone.app.ui.screens

import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/** Counts this sensor's frames since [dayStart]: total, chain-verified, and the latest minute; null on any failure. */
class FlipperFrameSummary(
    private val info: FlipperInfo,
    private val dayStart: Long,
) {
    suspend fun load(): Triple<Int, Int, Long>? = runCatching {
        val url = "https://relay.example/api/flipper/frames" +
            "?owner=${URLEncoder.encode(info.owner, "UTF-8")}&since=${dayStart / 60000}&limit=2000"
        val rows = JSONArray(URL(url).readText())
        val mine = (0 until rows.length()).map { rows.getJSONObject(it) }
            .filter { it.optString("sensor_id").contains(info.id) }
        // With no matching rows the latest minute is 0L.
        Triple(mine.size, mine.count { it.optBoolean("chain_ok") },
            mine.maxOfOrNull { it.optLong("t_min") } ?: 0L)
    }.getOrNull()
}
