package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import network.hone.app.ui.screens.WalletScreen

@Composable
internal fun AnimatedContentScope.WalletRoute(nav: NavHostController, go: (String) -> Unit) {
  // Earnings switches through go like a tab. Sponsor (backings), keys (nodes) and cards (the
  // activity link) are pushed onto the back stack with nav.
  WalletScreen(
    onEarnings = { go(Dest.Earnings.route) },
    onOpenBackings = { nav.navigate("sponsor") },
    onOpenNodes = { nav.navigate("keys") },
    onOpenHistory = { nav.navigate("cards") }
  )
}
