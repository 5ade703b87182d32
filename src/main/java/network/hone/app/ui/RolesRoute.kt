package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.RolesScreen

@Composable
private fun AnimatedContentScope.RolesRoute(nav: NavHostController) {
  // Back pops Roles itself. Keys is pushed above Roles rather than replacing it.
  RolesScreen(
    onBack = { nav.popBackStack() },
    onOpenKeys = { nav.navigate("keys") }
  )
}
