package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.data.FlipperLog

/** Places derived from the shown log entries. */
suspend fun flipperPlaces(ctx: Context, shown: List<FlipperLog.Entry>): List<Pair<String, Int>> =
    placesOf(ctx, shown)
