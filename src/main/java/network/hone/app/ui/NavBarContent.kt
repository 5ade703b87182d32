/*
 * Draws one navigation bar item per tab, in list order. Each item is marked selected from the
 * current destination's hierarchy, and a click sends the tab's route to the go callback. honeMode
 * changes only the selected icon colour, white or ornNight. Selected text and the indicator are
 * honeOrange, and unselected icon and text are honeTextDim.
 */
package network.hone.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavDestination.Companion.hierarchy

import network.hone.app.ui.theme.honeOrange
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.ornNight

@Composable
private fun RowScope.NavBarContent(
	tabs: List<Dest>,
	current: NavDestination?,
	nav: NavHostController,
	honeMode: Boolean,
	go: (String) -> Unit
){
	// A null current destination leaves every tab unselected, because the comparison with true
	// fails.
	tabs.forEach { dest ->
		// A tab counts as selected when its route appears anywhere in the current destination's hierarchy.
		val selected = current?.hierarchy?.any { it.route == dest.route } == true
		NavigationBarItem(
			selected = selected,
			onClick = { go(dest.route) },
			icon = { NavBarIcon(dest) },
			label = { NavBarLabel(dest) },
			colors = NavigationBarItemDefaults.colors(
				selectedIconColor = if (honeMode) Color.White else ornNight,
				selectedTextColor = honeOrange,
				indicatorColor = honeOrange,
				unselectedIconColor = honeTextDim,
				unselectedTextColor = honeTextDim
			)
		)
	}
}
