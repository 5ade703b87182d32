/*
 * Returns today's stats, or null if Today.compute throws.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.birds.Today
import network.hone.app.birds.TodayStats

fun computeTodayStats(ctx: Context): TodayStats? = runCatching { Today.compute(ctx) }.getOrNull()
