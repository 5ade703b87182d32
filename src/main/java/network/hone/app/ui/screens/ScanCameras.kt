package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.station.FoundCamera

/**
 * Scan the LAN for cameras with [scanLanPublic]; any failure yields an empty list.
 */
internal fun scanCameras(context: Context): List<FoundCamera> =
    runCatching { scanLanPublic(context) }.getOrElse { emptyList() }
