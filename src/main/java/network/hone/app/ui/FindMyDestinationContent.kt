/*
 * Shows the find my screen, with back wired to popping the stack.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.FindMyScreen

/**
 * NavHost destination content that shows [FindMyScreen].
 */
internal class FindMyDestinationContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both the keys and find things destinations push findmy, so back returns to whichever one
        // pushed it.
        FindMyScreen(onBack = { nav.popBackStack() })
    }
}
