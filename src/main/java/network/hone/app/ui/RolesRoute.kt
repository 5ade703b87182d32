/*
 * Shows the roles screen; its only callback returns to the previous destination.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.RolesScreen

@Composable
internal fun AnimatedContentScope.RolesRoute(nav: NavHostController) {
  // Back pops Roles itself.
  RolesScreen(
    onBack = { nav.popBackStack() }
  )
}
