package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.WalletScreen

@Composable
private fun AnimatedContentScope.WalletRoute(nav: NavHostController, go: (String) -> Unit) {
  // Earnings switches through go like a tab. Sponsor, keys and cards are pushed onto the back
  // stack with nav.
  WalletScreen(
    onOpenEarnings = { go(Dest.Earnings.route) },
    onOpenSponsor = { nav.navigate("sponsor") },
    onOpenKeys = { nav.navigate("keys") },
    onOpenCards = { nav.navigate("cards") }
  )
}
