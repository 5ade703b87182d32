/*
 * Shows the today screen and turns its four actions into navigation or account changes: three push
 * routes onto the back stack, and one sets the shared account state.
 */
package network.hone.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import network.hone.app.ui.screens.TodayScreen

class TodayDestination(
    private val nav: NavHostController,
    private val account: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        TodayScreen(
            onSettings = { nav.navigate(Dest.Settings.route) },
            onSaveBirds = { account.value = "signup" },
            onLink = { nav.navigate("handoff") },
            onDevices = { nav.navigate("flipper") },
        )
    }
}
