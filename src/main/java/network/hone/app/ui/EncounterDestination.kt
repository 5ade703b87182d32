/*
 * Shows the encounter screen for a back stack entry, sending logging to the birds route and
 * closing to a back-stack pop.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.EncounterScreen

class EncounterDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        e: NavBackStackEntry,
    ) {
        // Null when the entry carries no arguments or no "t" string; the value is passed on
        // unchanged.
        val s = e.arguments?.getString("t")
        EncounterScreen(
            targetSlug = s,
            onLog = { appShellGo(nav, Dest.Birds.route) },
            onClose = { nav.popBackStack() },
        )
    }
}
