/*
 * Shows the settings screen with a fixed simple-mode flag, letting it push any route and write its
 * sign-out value into the shared account state.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.SettingsScreen

class SettingsDestination(
    private val simple: Boolean,
    private val nav: NavHostController,
    private val account: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SettingsScreen(
            simpleMode = simple,
            onNavigate = { nav.navigate(it) },
            onSignOut = { account.value = it },
        )
    }
}
