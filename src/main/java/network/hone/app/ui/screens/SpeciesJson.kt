package network.hone.app.ui.screens

import android.net.Uri
import network.hone.app.birds.BirdsSync
import org.json.JSONObject

// Returns null when the fetch or the parse fails.
internal suspend fun speciesJson(latin: String): JSONObject? = runCatching {
    // Uri.encode keeps the name as one path segment, so "Parus major" becomes "Parus%20major".
    JSONObject(BirdsSync.getJson("/species/${Uri.encode(latin)}"))
}.getOrNull()
