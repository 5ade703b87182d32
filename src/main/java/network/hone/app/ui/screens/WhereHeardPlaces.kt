package network.hone.app.ui.screens

import android.content.Context

import network.hone.app.birds.HeardPlaces
import network.hone.app.birds.MySpecies
import network.hone.app.birds.Places

// Resolves the places where a species was heard from its history.
suspend fun whereHeardPlaces(ctx: Context, s: MySpecies): HeardPlaces {
    // Only the history is passed, so places come from recorded detections alone.
    return Places.forSpecies(ctx, s.history)
}
