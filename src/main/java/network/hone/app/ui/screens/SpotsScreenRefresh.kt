/*
 * Reloads the spots near the last location fix and the available energy into Compose state,
 * running on the caller's thread.
 */
package network.hone.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import network.hone.app.birds.Energy
import network.hone.app.birds.Spots
import network.hone.app.sightings.SightingsEngine

fun spotsScreenRefresh(
    ctx: Context,
    spots: MutableState<List<Spots.Spot>?>,
    energy: MutableIntState,
) {
    val fix = SightingsEngine.lastFix()
    // Without a fix, spots becomes null.
    spots.value = fix?.let { Spots.near(ctx, it.latitude, it.longitude) }
    energy.intValue = Energy.available(ctx)
}
