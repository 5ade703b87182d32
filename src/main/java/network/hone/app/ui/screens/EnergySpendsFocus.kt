package network.hone.app.ui.screens

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts focus on the IO dispatcher, then reports the change. */
suspend fun energySpendsFocus(ctx: Context, onChanged: () -> Unit) {
    withContext(Dispatchers.IO) { energyStartFocus(ctx) }
    // Runs only after the IO work completes, back on the caller's context.
    onChanged()
}
