/*
 * Binds the devices screen's five callbacks to navigation, each pushing one destination onto the
 * back stack.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.DevicesScreen

@Composable
internal fun AnimatedContentScope.DevicesRoute(nav: NavHostController) {
  // Node and Sensors take their routes from Dest; the other three pass literal route strings.
  DevicesScreen(
    onNode = { nav.navigate(Dest.Node.route) },
    onSensors = { nav.navigate(Dest.Sensors.route) },
    onRoles = { nav.navigate("roles") },
    onFindMy = { nav.navigate("findthings") },
    onFlipper = { nav.navigate("flipper") }
  )
}
