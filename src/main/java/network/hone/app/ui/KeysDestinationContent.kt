/*
 * Shows the keys screen and maps back, find my and node to popping the stack or pushing a route.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.KeysScreen

/**
 * NavHost destination content that shows [KeysScreen].
 */
internal class KeysDestinationContent(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Find my uses a literal route string, while node takes the route held by Dest.Node.
        KeysScreen(
            onBack = { nav.popBackStack() },
            onFindMy = { nav.navigate("findmy") },
            onNode = { nav.navigate(Dest.Node.route) },
        )
    }
}
