package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import network.hone.app.data.HoneDevice

/** Loads the Flipper list, taking the current live device map into account. */
class FlipperListLoader(
    private val ctx: Context,
    private val live: State<Map<String, HoneDevice>>,
) {
    /**
     * Reads live.value on each call, so every load uses the device map as it is now.
     */
    suspend fun load() = Flippers.list(ctx, live.value)
}
