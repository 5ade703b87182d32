/*
 * Lists where a species was heard, loading the place summary on a background thread and drawing
 * each place with its count and a confidence word.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.birds.HeardPlaces
import network.hone.app.birds.MySpecies
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

/** Where a species was heard: one line a place, home first, with how often; then the unlocated count. */
@Composable
fun WhereHeard(s: MySpecies) {
    val ctx = LocalContext.current
    // Keyed on s, so a different species restarts the load, and it stays null until
    // whereHeardPlaces returns.
    val places by produceState<HeardPlaces?>(null, s) { value = withContext(Dispatchers.IO) { whereHeardPlaces(ctx, s) } }
    Column {
        Text("Where heard", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // Until places arrive only the heading shows; return@Column leaves the column's content
        // block, not the whole composable.
        val p = places ?: return@Column
        for (place in p.places) Text(
            "${place.label} · ${place.count}× · ${confidenceWord(place.bestConf)}",
            color = honeTextDim, style = MaterialTheme.typography.bodySmall,
        )
        if (p.unlocated > 0) Text("${p.unlocated} without a location", color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
    }
}
