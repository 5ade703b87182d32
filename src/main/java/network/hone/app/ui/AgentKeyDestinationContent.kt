/*
 * Shows the agent key screen, whose only action, back, pops this entry from the NavHostController
 * stack.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.AgentKeyScreen

/**
 * NavHost destination content that shows [AgentKeyScreen].
 */
internal class AgentKeyDestinationContent(
    private val nav: NavHostController,
) {
    /**
     * Operator invoke lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        AgentKeyScreen(onBack = { nav.popBackStack() })
    }
}
