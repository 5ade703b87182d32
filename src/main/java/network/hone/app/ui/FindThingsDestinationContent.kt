/*
 * Shows the find things screen, mapping back to popping the stack and the advanced action to
 * pushing the findmy route.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.FindThingsScreen

/**
 * NavHost destination content that shows [FindThingsScreen].
 */
internal class FindThingsDestinationContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Advanced pushes the same findmy route string as the keys destination's find my action.
        FindThingsScreen(
            onBack = { nav.popBackStack() },
            onAdvanced = { nav.navigate("findmy") },
        )
    }
}
