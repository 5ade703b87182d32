/*
 * Shows the cards screen with a single back action that pops the current entry off the shared
 * NavHostController.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.CardsScreen

/**
 * NavHost destination content that shows [CardsScreen].
 */
internal class CardsDestinationContent(
    private val nav: NavHostController,
) {
    /**
     * Because invoke is declared as an operator, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CardsScreen(onBack = { nav.popBackStack() })
    }
}
