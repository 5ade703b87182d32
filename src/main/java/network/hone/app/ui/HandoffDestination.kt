/*
 * Shows the handoff screen, whose only action, back, pops the top entry off the navigation back
 * stack.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.HandoffScreen

class HandoffDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        HandoffScreen(onBack = { nav.popBackStack() })
    }
}
