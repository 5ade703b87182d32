/*
 * Shows the spots screen with one back action that pops the current entry from the shared
 * NavHostController.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.SpotsScreen

/**
 * NavHost destination content that shows [SpotsScreen].
 */
internal class SpotsDestinationContent(
    private val nav: NavHostController,
) {
    /**
     * Operator invoke lets callers use an instance like a composable function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SpotsScreen(onBack = { nav.popBackStack() })
    }
}
