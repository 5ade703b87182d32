package network.hone.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import network.hone.app.ui.screens.DeviceScreen
import network.hone.app.ui.screens.DexScreen
import network.hone.app.ui.screens.EarningsScreen
import network.hone.app.ui.screens.FirstRunScreen
import network.hone.app.ui.screens.ListenScreen
import network.hone.app.ui.screens.SensorsScreen
import network.hone.app.ui.screens.OrnigoFirstRun
import network.hone.app.ui.theme.honeBg
import network.hone.app.ui.theme.honeSurface

/**
 * Root composable: resolves the current mode and hosts the app shell plus the app-level vault prompt.
 */
@Composable
fun HoneApp() {
    // One shell, two modes: the everyday (OrniGo) experience and the Hone node mode.
    val ctx = LocalContext.current
    val modeV by AppMode.version            // observe so a mode flip rebuilds the shell
    // The mode is read again only when AppMode.version changes, not on every recomposition.
    val hone = remember(modeV) { AppMode.hone(ctx) }
    // Light theme is possible only in Hone mode. Everyday mode always passes false, so it stays
    // dark whatever AppMode.light returns.
    network.hone.app.ui.theme.ThemeMode.light = hone && AppMode.light(ctx)
    // Rebuild everything (new nav controller and graph, fresh back stack) on a mode switch.
    key(hone) { AppShell(hone) }
    // App-level prompt host for vault reveals.
    network.hone.app.ui.screens.VaultPromptHost()
}

@Composable
private fun AppShell(hone: Boolean) {
    // This controller lives inside key(hone), so a mode switch creates a new one and drops the old
    // back stack.
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val current = backStack?.destination
    // First run: skipped if already onboarded; Hone mode never shows it.
    val ctx = LocalContext.current
    val simple = !hone
    // The initial value is computed once per shell. In Hone mode it is always false, and only the
    // callbacks below clear it.
    var firstRun by remember { mutableStateOf(!hone && !network.hone.app.account.AccountStore.onboarded(ctx)) }
    // "Recover an existing account" hands off here; it replaces the shell until closed.
    var importKey by remember { mutableStateOf(false) }
    // The account flow (sign up / log in), opened full-screen. The value is its mode; null = closed.
    // Remembered before the recovery check below, so closing recovery finds it still open.
    val accountState = remember { mutableStateOf<String?>(null) }
    var account by accountState
    // This is checked before the account flow. onRecover leaves account set, so closing recovery
    // lands back in the account flow.
    if (importKey) { network.hone.app.ui.screens.FindMyScreen(onBack = { importKey = false }); return }
    // A local copy lets the non-null check smart-cast the delegated state.
    val acct = account
    if (acct != null) {
        androidx.compose.material3.Scaffold(containerColor = network.hone.app.ui.theme.honeBg) { inner ->
            androidx.compose.foundation.layout.Box(Modifier.padding(inner), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                network.hone.app.ui.screens.AccountFlow(
                    onSignedIn = { account = null },
                    onSkip = { account = null },
                    onImportKey = { importKey = true },
                    initialMode = acct,
                )
            }
        }
        // Returning here skips the first-run gate and the tabs while the account flow is open.
        return
    }
    if (firstRun && !hone) {
        // First-run gate: a Scaffold without a bottom bar, so no tabs are reachable until it's dismissed.
        androidx.compose.material3.Scaffold(topBar = { HoneTopBar() }, containerColor = network.hone.app.ui.theme.honeBg) { inner ->
            androidx.compose.foundation.layout.Box(Modifier.padding(inner), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                // onAuth leaves firstRun true, so closing the account flow returns to this gate.
                // Only onGuest dismisses it.
                OrnigoFirstRun(
                    onGuest = { firstRun = false },              // explore the app now
                    onAuth  = { account = "signup" })            // a full-screen sign-up flow
            }
        }
        return
    } else if (firstRun) {
        androidx.compose.material3.Scaffold(topBar = { HoneTopBar() }, containerColor = network.hone.app.ui.theme.honeBg) { inner ->
            Box(Modifier.padding(inner), contentAlignment = Alignment.TopStart) {
                FirstRunScreen(onDone = { firstRun = false }, onImportKey = { importKey = true })
            }
        }
        return
    }

    // Hone mode gets the earner tabs; everyday mode the public ones.
    val tabs = if (hone) listOf(Dest.Wallet, Dest.Earnings, Dest.Devices, Dest.Birds, Dest.Settings)
               else listOf(Dest.Map, Dest.Listen, Dest.Birds, Dest.Today)
    Scaffold(
        topBar = { HoneTopBar() },
        bottomBar = {
            NavigationBar(containerColor = honeSurface) {
                tabs.forEach { d ->
                    val selected = current?.hierarchy?.any { it.route == d.route } == true
                    NavigationBarItem(selected = selected, onClick = { appShellGo(nav, d.route) },
                        label = { Text(d.label, fontSize = 9.sp, maxLines = 1) },
                        icon = { NavGlyph(d, selected, hone) })
                }
            }
        },
        containerColor = honeBg
    ) { inner ->
        // Setup notice; its action opens Settings.
        network.hone.app.ui.screens.HomeNotice(onChange = { nav.navigate(Dest.Settings.route) })
        // Each start route is the first tab of its mode's list, so the first tab is selected on
        // launch.
        val startDest = if (hone) Dest.Wallet.route else Dest.Map.route
        NavHost(nav, startDestination = startDest, modifier = Modifier.padding(inner)) {
            composable(Dest.Map.route)   { MapRoute(nav) }
            composable("spots")          { SpotsDestinationContent(nav)(this, it) }
            // The query argument t is optional and defaults to null, so both "encounter" and
            // "encounter?t=x" resolve here.
            composable("encounter?t={t}", arguments = listOf(navArgument("t") { type = NavType.StringType; nullable = true; defaultValue = null })) { EncounterDestination(nav)(this, it) }
            composable(Dest.Today.route) { TodayDestination(nav, accountState)(this, it) }
            composable("flipper")        { FlipperDestination(nav)(this, it) }
            composable("firmware")       { FirmwareDestination(nav)(this, it) }
            composable("howto")          { HowToDestination(nav)(this, it) }
            composable("handoff")        { HandoffDestination(nav)(this, it) }
            composable(Dest.Node.route)  { DeviceScreen() }
            composable(Dest.Wallet.route)  { WalletRoute(nav) { appShellGo(nav, it) } }
            composable(Dest.Earnings.route){ EarningsScreen() }
            composable(Dest.Devices.route) { DevicesRoute(nav) }
            composable("sponsor")          { SponsorRoute(nav) }
            composable("roles")            { RolesRoute(nav) }
            composable("keys")             { KeysDestinationContent(nav)(this, it) }
            composable("findthings")       { FindThingsDestinationContent(nav)(this, it) }
            composable("cards")            { CardsDestinationContent(nav)(this, it) }
            // Inside the graph, back pops the stack. The shell-level copy above closes by clearing
            // importKey instead.
            composable("findmy")           { FindMyDestinationContent(nav)(this, it) }
            composable("accountkeys")      { AccountKeysDestinationContent(nav)(this, it) }
            composable("agentkey")         { AgentKeyDestinationContent(nav)(this, it) }
            composable("agentwallet")      { AgentWalletDestinationContent(nav)(this, it) }
            composable(Dest.Sensors.route) { SensorsScreen() }
            composable(Dest.Birds.route)   { DexScreen() }
            // simple is !hone, so Settings gets the everyday-mode variant outside Hone mode.
            composable(Dest.Settings.route){ SettingsDestination(simple, nav, accountState)(this, it) }
            composable(Dest.Listen.route)  { ListenScreen() }
        }
    }
}

/** Tab navigation: pops back to the start destination (saving its state), stays single-top and
 *  restores the target's saved state. */
internal fun appShellGo(nav: NavHostController, route: String) {
    // Example: on Birds, tapping Map pops to the start destination, saving Birds' state.
    // Tapping Birds again restores that state.
    nav.navigate(route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
