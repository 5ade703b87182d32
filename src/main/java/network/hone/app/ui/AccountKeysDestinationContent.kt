/*
 * Shows the account keys screen and turns its back, add agent and agent wallet actions into calls
 * on the shared NavHostController.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.AccountKeysScreen

/**
 * NavHost destination content that shows [AccountKeysScreen].
 */
internal class AccountKeysDestinationContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each navigate call pushes a new entry on the back stack, so back from agentkey or
        // agentwallet returns here.
        AccountKeysScreen(
            onBack = { nav.popBackStack() },
            onAddAgent = { nav.navigate("agentkey") },
            onAgentWallet = { nav.navigate("agentwallet") },
        )
    }
}
