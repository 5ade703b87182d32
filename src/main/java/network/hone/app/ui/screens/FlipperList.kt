package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import network.hone.app.data.HoneDevice

/** Union of live + persisted into the Flippers list. */
suspend fun flipperList(ctx: Context, live: State<Map<String, HoneDevice>>): List<FlipperInfo> =
    Flippers.list(ctx, live.value)
