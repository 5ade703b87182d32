package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.DevicesScreen

@Composable
private fun AnimatedContentScope.DevicesRoute(nav: NavHostController) {
  // Every target is pushed with nav.navigate, including the Node and Sensors destinations, rather
  // than switched through go.
  DevicesScreen(
    onOpenNode = { nav.navigate(Dest.Node.route) },
    onOpenSensors = { nav.navigate(Dest.Sensors.route) },
    onOpenRoles = { nav.navigate("roles") },
    onOpenFindThings = { nav.navigate("findthings") },
    onOpenFlipper = { nav.navigate("flipper") }
  )
}
