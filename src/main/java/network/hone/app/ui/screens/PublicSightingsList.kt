/*
 * Renders a horizontal row, spaced 8 dp, with one line of dim text for each sighting object in
 * array order. Each line joins the date and time, the confidence percentage, the account name, the
 * cell resolution and an optional rarity note.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import network.hone.app.ui.theme.honeTextDim
import org.json.JSONArray

class PublicSightingsList(
    private val sightings: JSONArray,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every element must be a JSON object, or getJSONObject throws; the getString, getLong
            // and getInt calls below also throw when their key is missing.
            val list = (0 until sightings.length()).map { sightings.getJSONObject(it) }
            // Rows are keyed by "id". Confidence uses integer division, so a conf_q8 of 128 gives
            // 12800 / 255 = 50.
            items(list.size, key = { list[it].getString("id") }) { i ->
                val o = list[i]
                // "window" counts 15-minute slots since the epoch.
                val date = DateUtils.formatDateTime(
                    ctx, o.getLong("window") * 900_000,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME,
                )
                // Confidence is stored as 0..255; shown as a percentage.
                val pct = o.getInt("conf_q8") * 100 / 255
                val account = o.optString("account").ifEmpty { "hidden name" }
                val tier = o.getInt("res")
                val rareFlag = o.optString("rare")
                // Any other flag value, including a missing one that optString turns into an empty
                // string, adds no suffix.
                val rare = when (rareFlag) {
                    "unconfirmed" -> " · rare, unconfirmed"
                    "confirmed" -> " · rare, confirmed"
                    else -> ""
                }
                Text(
                    "$date · $pct% · $account · cell res $tier$rare",
                    color = honeTextDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
