package network.hone.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.hone.app.birds.Spots

/** Challenges the spot on the IO dispatcher, then bumps the tick. */
suspend fun challengeAndRefresh(ctx: Context, s: Spots.Spot, tick: MutableIntState) {
    withContext(Dispatchers.IO) { spotsChallenge(ctx, s) }
    // Bumped only after the challenge returns, whatever it reported, so observers re-read
    // afterwards.
    tick.intValue = tick.intValue + 1
}
