/*
 * Connects the map screen to navigation by pushing either the encounter route or the spots route.
 */
package network.hone.app.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.OrnigoMapScreen

@Composable
internal fun AnimatedContentScope.MapRoute(nav: NavHostController) {
  // A target of "a b" gives "encounter?t=a%20b"; a null target gives plain "encounter".
  OrnigoMapScreen(
    onListen = { target -> nav.navigate("encounter" + (target?.let { "?t=" + Uri.encode(it) } ?: "")) },
    onSpots = { nav.navigate("spots") }
  )
}
