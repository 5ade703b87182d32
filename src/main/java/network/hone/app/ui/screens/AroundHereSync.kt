/*
 * Fetches around-here data through BirdsSync with the application context, not the caller's.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.birds.BirdsSync

internal suspend fun aroundHereSync(context: Context) = BirdsSync.around(context.applicationContext)
