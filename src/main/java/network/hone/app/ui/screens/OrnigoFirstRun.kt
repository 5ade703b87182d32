package network.hone.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import network.hone.app.account.AccountStore
import network.hone.app.ui.theme.ornInk

/**
 * The everyday first-run gate: explore as a guest, or sign up. Exploring is the only way past the
 * gate, so it marks the user onboarded as AccountStore does; signing up leaves the gate in place
 * behind the account flow.
 */
@Composable
fun OrnigoFirstRun(onGuest: () -> Unit, onAuth: () -> Unit) = OrnPage {
    val ctx = LocalContext.current
    Text("Hear the birds around you", color = ornInk, style = MaterialTheme.typography.headlineMedium)
    Dim("Your phone listens for birdsong and keeps a list of what it heard, where and when. Sign up to keep your birds on every phone you use.")
    PrimaryButton("Explore as a guest", Modifier.fillMaxWidth()) { AccountStore.setOnboarded(ctx); onGuest() }
    LineButton("Sign up", Modifier.fillMaxWidth(), onClick = onAuth)
}
