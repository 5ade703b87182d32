/*
 * Shows the firmware screen inside a navigation host, mapping its back action to a pop of the back
 * stack and its how-to action to the "howto" route.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.FirmwareScreen

class FirmwareDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        FirmwareScreen(
            onBack = { nav.popBackStack() },
            onHowTo = { nav.navigate("howto") },
        )
    }
}
