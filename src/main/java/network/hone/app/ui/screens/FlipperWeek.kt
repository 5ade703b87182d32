package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.data.FlipperLog

/** Log entries from the last 7 days. */
suspend fun flipperWeek(ctx: Context): List<FlipperLog.Entry> =
    FlipperLog.read(ctx, System.currentTimeMillis() - 7L * 24 * 60 * 60_000L)
