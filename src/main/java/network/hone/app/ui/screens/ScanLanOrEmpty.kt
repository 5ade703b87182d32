/*
 * Scans the local network for cameras, or returns an empty list if the scan throws.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.station.FoundCamera

fun scanLanOrEmpty(ctx: Context): List<FoundCamera> = runCatching { scanLanPublic(ctx) }.getOrDefault(emptyList())
