/*
 * Shows the sponsor screen, whose back action pops the top entry off the back stack; the wallet
 * route pushes this screen.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.SponsorScreen

@Composable
internal fun AnimatedContentScope.SponsorRoute(nav: NavHostController) {
  SponsorScreen(
    onBack = { nav.popBackStack() }
  )
}
