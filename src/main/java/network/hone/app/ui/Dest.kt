/*
 * Lists the app's fixed set of navigation destinations, each binding a lowercase route string to a
 * display label and a filled Material icon, so one constant carries everything needed to route to
 * and show a destination.
 */
package network.hone.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.FlutterDash
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the ordinal order, so iterating entries yields Map first and Settings last;
 * every route and label is distinct.
 */
enum class Dest(val route: String, val label: String, val icon: ImageVector) {
    Map("map", "Map", Icons.Filled.Map),
    Listen("listen", "Listen", Icons.Filled.Hearing),
    Birds("birds", "Birds", Icons.Filled.FlutterDash),
    Today("today", "Today", Icons.Filled.WbSunny),
    Node("node", "Node", Icons.Filled.Dashboard),
    Wallet("wallet", "Wallet", Icons.Filled.AccountBalanceWallet),
    Sensors("sensors", "Sensors", Icons.Filled.Sensors),
    Earnings("earnings", "Earnings", Icons.Filled.Paid),
    Devices("devices", "Devices", Icons.Filled.Devices),
    Settings("settings", "Settings", Icons.Filled.Settings),
}
