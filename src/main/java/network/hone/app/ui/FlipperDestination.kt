/*
 * Shows the Flipper screen inside a navigation host.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.FlipperScreen

class FlipperDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops the top back stack entry, while setup pushes the "firmware" route above this
        // one, so a later pop there returns here.
        FlipperScreen(
            onBack = { nav.popBackStack() },
            onSetup = { nav.navigate("firmware") },
        )
    }
}
