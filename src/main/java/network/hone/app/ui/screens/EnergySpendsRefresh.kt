/*
 * Fetches what is around on the IO dispatcher, shows the offline message on failure or otherwise
 * replaces the nearby list, then calls onChanged.
 */
package network.hone.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.hone.app.birds.BirdsSync

suspend fun energySpendsRefresh(
    offline: String,
    onChanged: () -> Unit,
    ctx: Context,
    msg: MutableState<String>,
    nearby: MutableState<List<BirdsSync.Around>>,
) {
    val around = withContext(Dispatchers.IO) { energyNearby(ctx) }
    // On failure the previous nearby list stays as it was.
    if (around == null) {
        msg.value = offline
    } else {
        nearby.value = around
    }
    onChanged()
}
