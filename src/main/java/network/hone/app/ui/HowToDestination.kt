/*
 * Shows the how-to screen; its back action pops the top entry off the navigation back stack,
 * returning to whichever screen pushed it.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.HowToScreen

class HowToDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        HowToScreen(onBack = { nav.popBackStack() })
    }
}
