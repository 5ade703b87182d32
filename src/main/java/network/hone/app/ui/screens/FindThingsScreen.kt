/*
 * Shows the user's owned and shared devices, plus any other devices found in sightings, each with
 * how long ago it was last seen. Selecting a row reveals its cell, signal strength, source and a
 * map link. A LaunchedEffect keyed on searchCount runs the search on the IO dispatcher: it takes a
 * store from SightingsEngine or builds a SightingStore, runs FindMy.search over a
 * LocalSightingIndex, and pairs each device name with its first hit. The "Search again" button
 * bumps searchCount, which restarts that effect.
 */
package network.hone.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.sightings.Cells
import network.hone.app.sightings.DeviceSighting
import network.hone.app.sightings.FindMy
import network.hone.app.sightings.LocalSightingIndex
import network.hone.app.sightings.SightingStore
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.theme.HoneBlue
import network.hone.app.ui.theme.HoneOutline
import network.hone.app.ui.theme.HoneText
import network.hone.app.ui.theme.HoneTextFaint

@Composable
fun FindThingsScreen(onBack: () -> Unit, onAdvanced: () -> Unit) {
    val context = LocalContext.current
    // Null while a search runs, then a list of (name, sighting) pairs; a null sighting means the
    // search returned no hit for that name.
    var things by remember { mutableStateOf<List<Pair<String, DeviceSighting?>>?>(null) }
    var searchCount by remember { mutableIntStateOf(0) } // makes "Search again" search again
    // Index into things; it is not reset by a new search, so the same position stays highlighted,
    // and nothing is highlighted if the new list is shorter.
    var picked by remember { mutableIntStateOf(0) }

    LaunchedEffect(searchCount) {
        // Clearing first brings back the loading text on every re-search; otherwise the old list
        // would stay on screen until the IO work returned.
        things = null
        things = withContext(Dispatchers.IO) {
            // Any exception from building the store or from the search ends up in getOrDefault, so
            // a failure shows the same empty-list message as having no devices.
            val storeResult = runCatching { SightingsEngine.storeOrNull() ?: SightingStore(context.applicationContext) }
            storeResult.mapCatching { store ->
                val hits = FindMy.search(context, store, listOf(LocalSightingIndex(store)))
                // A device that is both owned and shared is listed once, because of distinct.
                val names = (store.ownedDevices().map { it.first } + store.sharedDevices().map { it.label }).distinct()
                // Takes the first hit in search order; for example, names [A, B] with hits only
                // for A give [(A, hitA), (B, null)].
                val known = names.map { name -> name to hits.firstOrNull { it.device == name } }
                // sightings of devices that are neither owned nor shared, one per device
                val foreign = hits.filter { it.device !in names }.distinctBy { it.device }.map { it.device to it }
                // Owned and shared names come first, in that order, and other devices follow.
                known + foreign
            }.getOrDefault(emptyList())
        }
    }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HoneTitle("Find my things", Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("✕") }
        }

        // Binding to a local val lets the branches use the list without re-reading the state.
        when (val list = things) {
            null -> Dim("Looking through the last 7 days…")
            else -> {
                if (list.isEmpty()) {
                    Dim("No things yet. Add a tag, a Flipper or an old phone under Keys and sharing.")
                }
                list.forEachIndexed { index, (name, sighting) ->
                    HoneBox(onClick = { picked = index }, color = if (index == picked) HoneBlue else HoneOutline) {
                        Text(name, color = HoneText, fontWeight = FontWeight.Bold)
                        Dim(
                            if (sighting != null)
                                "Seen ${ago(sighting.ts)}" + (sighting.accM?.let { " · within about $it m" } ?: "")
                            else "Not seen in the last 7 days",
                        )
                        if (index == picked && sighting != null) {
                            // Prefers cellf over cell; if both are null, the text says "unlocated"
                            // and no map button appears.
                            val cell = sighting.cellf ?: sighting.cell
                            // If Cells.center throws, the position counts as unknown and the map
                            // button is hidden.
                            val pos = cell?.let { runCatching { Cells.center(it) }.getOrNull() }
                            Tech("cell ${cell ?: "unlocated"} · ${sighting.rssi} dBm · via ${sighting.source}")
                            if (pos != null) {
                                // The name is URI-encoded so that spaces or parentheses cannot
                                // break the geo link's q label.
                                LineButton("Show on a map", onClick = {
                                    val label = Uri.encode(name)
                                    val uri = "geo:${pos.first},${pos.second}?q=${pos.first},${pos.second}($label)"
                                    // Nothing happens when no app on the phone handles map links.
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
                                })
                            }
                        }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A new key value makes the LaunchedEffect cancel and run again.
            LineButton("Search again", Modifier.weight(1f)) { searchCount += 1 }
            LineButton("Keys and sharing", Modifier.weight(1f), onClick = onAdvanced)
        }
        Dim(
            "Other HONE devices spot your things without knowing what or whose they are. " +
                "Only you, and people you share with, can read where they were.",
            color = HoneTextFaint,
        )
    }
}

internal fun ago(ts: Long): String {
    // Integer division truncates to whole minutes, and a timestamp in the future clamps to 0,
    // giving "just now".
    val min = ((System.currentTimeMillis() - ts) / 60_000).coerceAtLeast(0)
    return when {
        min < 2 -> "just now"
        min < 60 -> "$min min ago"
        // Hours are truncated: 90 min gives "1 h ago" and 2879 min gives "47 h ago", while 2880
        // min falls through to "2 days ago".
        min < 48 * 60 -> "${min / 60} h ago"
        else -> "${min / (60 * 24)} days ago"
    }
}
