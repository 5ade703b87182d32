package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.R
import network.hone.app.account.AccountStore
import network.hone.app.engage.Engagement
import network.hone.app.ui.theme.HoneTextDim
import network.hone.app.ui.theme.HoneTextFaint

/**
 * "Hone account" content shown inside [SettingsScreen]'s account section.
 */

@Composable
internal fun ColumnScope.AccountSection(ctx: Context, onSignIn: (String) -> Unit) {
  // This scope is cancelled when this content leaves composition, which also drops a pending tie.
  val scope = rememberCoroutineScope()
  val store = AccountStore
  // chainStatus = the @chain account this email is tied to, or null when it isn't (yet).
  var tieMsg by remember { mutableStateOf<String?>(null) }
  // Kept as state so a successful tie redraws this section without reading the store again.
  var chainStatus by remember { mutableStateOf(store.chain(ctx)) }
  // Read once per entry into composition and not refreshed afterwards.
  val chainName = remember { store.chainAccount(ctx) }
  if (store.signedIn(ctx)) {
    // Signed in — show the email and a log-out; no sign-in fields.
    Text(store.email(ctx) ?: "", style = MaterialTheme.typography.bodyMedium)
    // With neither a tie nor a chain account, no line is shown here.
    when {
      chainStatus != null -> Text("Hone account @$chainStatus (the same account and data as the chain account)", color = HoneTextDim, style = MaterialTheme.typography.labelSmall)
      chainName != null -> {
        // Linked to an @chain account but not to this email — offer the tie.
        Text("This email isn't tied to @$chainName yet. Tie it so the website and Birderlands see the same account and data.", color = HoneTextDim, style = MaterialTheme.typography.labelSmall)
        OutlinedButton({
          // Clear the last error before retrying so an old message doesn't stay up while the new
          // attempt runs.
          tieMsg = null
          // Ties this email to the chain account; a failure is shown below.
          scope.launch {
            // On success the returned name goes into chainStatus, which switches the when above to
            // its first branch and hides this button. A failure with a null message leaves tieMsg
            // null, so nothing is shown.
            store.tie(ctx)
              .onSuccess { chainStatus = it }
              .onFailure { tieMsg = it.message }
          }
        }, Modifier.fillMaxWidth()) { Text("Tie my account to @$chainName") }
      }
    }
    tieMsg?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
    if (!store.verified(ctx)) Text(stringResource(R.string.ob_verify_nudge), color = HoneTextDim, style = MaterialTheme.typography.labelSmall)
    Text(store.referrer(ctx)?.let { stringResource(R.string.ob_consent_ref, it) } ?: stringResource(R.string.ob_consent_pool), color = HoneTextFaint, style = MaterialTheme.typography.labelSmall)
    // Log out first so the login screen opens signed out.
    TextButton({ scope.launch { withContext(Dispatchers.IO) { store.logout(ctx) }; onSignIn("login") } }) { Text("Log out") }
  } else {
    // Signed out — sign up for a new account or log in to an existing one.
    Text(if (chainName == null) "Add an email and password, so you can sign in to site.example and Birderlands."
         else "Add an email and password to @$chainName, so you can sign in to site.example and Birderlands as the same account.",
      color = HoneTextDim, style = MaterialTheme.typography.labelSmall)
    Button({ onSignIn("signup") }, Modifier.fillMaxWidth()) { Text("Sign up") }
    OutlinedButton({ onSignIn("login") }, Modifier.fillMaxWidth()) { Text("Log in") }
  }
  // The daily digest opt-in.
  var digest by remember { mutableStateOf(Engagement.digestEnabled(ctx)) }
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(stringResource(R.string.set_digest), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    Switch(digest, { digest = it; Engagement.setDigest(ctx, it) })
  }
}
