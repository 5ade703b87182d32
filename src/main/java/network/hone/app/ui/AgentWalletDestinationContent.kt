/*
 * Shows the agent wallet screen, wiring back to popping the stack and add agent to pushing the
 * agentkey route.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.AgentWalletScreen

/**
 * NavHost destination content that shows [AgentWalletScreen].
 */
internal class AgentWalletDestinationContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Pushing agentkey keeps this wallet entry below it, so back there returns here.
        AgentWalletScreen(
            onBack = { nav.popBackStack() },
            onAddAgent = { nav.navigate("agentkey") },
        )
    }
}
