/*
 * Runs first-time onboarding in two stages: an account stage (sign up, sign in, password reset,
 * email-code check, or skip) and then adding a first listening source. Each screen is a composable
 * that keeps its own remembered state, with a plain string naming the current page, mode or step,
 * and changing that string recomposes into the next form. Server calls go through MailClient in
 * coroutines from rememberCoroutineScope, and their results are written to AccountStore before the
 * UI moves on. The camera stage scans the Wi-Fi on the IO dispatcher and probes the chosen camera
 * with the entered login. It then saves a Station with its credentials and starts StationService,
 * or, on the add-by-hand path, enables phone sound sensing and starts NodeService.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.R
import network.hone.app.account.AccountStore
import network.hone.app.birds.BirdsSync
import network.hone.app.engage.Engagement
import network.hone.app.service.NodeService
import network.hone.app.sightings.SightingsEngine
import network.hone.app.sound.SoundSensing
import network.hone.app.station.Discovery
import network.hone.app.station.FoundCamera
import network.hone.app.station.ProbeResult
import network.hone.app.station.Station
import network.hone.app.station.StationService
import network.hone.app.station.StationSetup
import network.hone.app.station.StationStore
import network.hone.app.telemetry.Telemetry
import network.hone.app.ui.theme.HoneGreen
import network.hone.app.ui.theme.HoneTextDim
import network.hone.app.ui.theme.HoneTextFaint

/** First run: create or sign in to an account (or skip), then add the first camera. */
@Composable
fun FirstRunScreen(onDone: () -> Unit, onImportKey: () -> Unit) {
    // remember keeps the first value, so signedIn is checked only on first composition; after that
    // the page changes only through the AccountFlow callbacks below.
    val ctx = LocalContext.current
    // Already signed in: go straight to the welcome page.
    var page by remember { mutableStateOf(if (AccountStore.signedIn(ctx)) "welcome" else "account") }
    // page is either "account" or "welcome". Signing in and skipping both lead to welcome.
    when (page) {
        "account" -> AccountFlow(
            onSignedIn = { page = "welcome" },
            onSkip     = { page = "welcome" },
            onImportKey = onImportKey
        )
        "welcome" -> Page {
            // n is null when no name is stored, which picks the no-name greeting; after an email
            // sign-in, setName holds the email, so the greeting shows the address.
            val n = AccountStore.name(ctx)
            Title(if (n != null) stringResource(R.string.fr_welcome, n) else stringResource(R.string.fr_welcome_noname))
            Spacer(Modifier.height(8.dp))
            // The onboarded flag is written to AccountStore before the caller's onDone runs, so it
            // is already stored when the caller reacts.
            AddCameraFlow(onDone = { AccountStore.setOnboarded(ctx); onDone() })
        }
    }
}

/**
 * A full-size, vertically scrolling column padded 24dp at the sides and 28dp top and bottom, with
 * 14dp between children; content runs in ColumnScope so callers can use column modifiers.
 */
@Composable fun Page(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)

/**
 * The shared page heading, in headlineSmall with semi-bold weight and the theme's onBackground
 * colour.
 */
@Composable fun Title(t: String) =
    Text(t, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

/**
 * dim swaps the text colour to HoneTextDim for secondary lines.
 */
@Composable fun Body(t: String, dim: Boolean = false) =
    Text(t, color = if (dim) HoneTextDim else MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)

/**
 * A full-width, 56dp-tall primary button with 16dp rounded corners; enabled is passed straight to
 * Button.
 */
@Composable fun BigButton(t: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(16.dp)) {
        Text(t, style = MaterialTheme.typography.titleMedium)
    }

// ── Account: create or sign in (one email), and say — in words — what comes of it. ──
@Composable fun AccountFlow(onSignedIn: () -> Unit, onSkip: () -> Unit, onImportKey: () -> Unit, initialMode: String = "signup") {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // "reset" is never drawn by this Page; it makes the early return below hand the screen to
    // ResetForm.
    var mode by remember { mutableStateOf(initialMode) } // signup | login ("reset" is ResetForm, below)
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    // Prefilled from a stored pending referrer; an empty string when none is stored.
    var ref by remember { mutableStateOf(AccountStore.pendingRef(ctx) ?: "") }
    // The consent tick; signup cannot be submitted until it is set, and login ignores it.
    var tick by remember { mutableStateOf(false) }
    // While busy, the submit button is disabled and a progress bar shows.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Once true, every composition returns VerifyForm instead of this form.
    var verify by remember { mutableStateOf(false) }

    // The consent line beside the signup tick: names the referrer when there is one.
    val consent = if (ref.isBlank() || ref == "none") stringResource(R.string.ob_consent_pool)
                  else stringResource(R.string.ob_consent_ref, ref.trim().lowercase())

    // The verify gate is checked before the mode, so a pending code entry wins even if mode is
    // "reset".
    if (verify) { VerifyForm(onSignedIn); return } // the 6-digit code gate
    // ResetForm starts from the email typed here; its callback copies the possibly edited address
    // back, switches to login and clears the error, so the user lands on sign-in with the address
    // filled in.
    if (mode == "reset") { ResetForm(email) { e -> email = e; mode = "login"; err = null }; return }

    Page {
        Title(stringResource(R.string.ob_welcome_title))
        Body(stringResource(R.string.ob_welcome_sub), dim = true)
        // Shown only when AccountStore has a chain account name, telling the user the email
        // account will take that @ handle.
        AccountStore.chainAccount(ctx)?.let { Body("This email account becomes @$it: the same account and data as this phone.", dim = true) }
        if (mode == "signup") OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.ob_name), color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Trimming on every keystroke means leading or trailing spaces can never be typed into the
        // address.
        OutlinedTextField(value = email, onValueChange = { email = it.trim() }, label = { Text(stringResource(R.string.ob_email), color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(value = pw, onValueChange = { pw = it }, label = { Text(stringResource(R.string.ob_password), color = HoneTextFaint) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())

        if (mode == "signup") {
            OutlinedTextField(value = ref, onValueChange = { ref = it.trim() }, label = { Text(stringResource(R.string.ob_ref), color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = tick, onCheckedChange = { tick = it })
                Text(consent, modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

        // Signup needs an "@" in the email, a password of at least 10 characters and the consent
        // tick; login needs an "@" and any non-empty password. A 9-character signup password keeps
        // the button disabled.
        BigButton(stringResource(if (mode == "signup") R.string.ob_create else R.string.ob_sign_in), enabled = email.contains("@") && pw.length >= (if (mode == "signup") 10 else 1) && (mode == "login" || tick) && !busy) {
            busy = true; err = null
            scope.launch {
                // Resets the try counter, records a failure against the stored email (else the
                // typed one) and turns the returned count into seconds. In signup mode, or when
                // reset is true, it clears pending state and the resend window; in login mode the
                // resend time becomes now plus sec*1000 ms, so sec = 30 gives 30 000 ms.
                fun backoff(reset: Boolean) {
                    AccountStore.resetTries(ctx)
                    val sec = AccountStore.failDelaySecs(AccountStore.noteFail(ctx, AccountStore.email(ctx) ?: email))
                    if (reset || mode == "signup") {
                        // Drop any pending state and clear the retry window.
                        AccountStore.clearPending(ctx); AccountStore.setResendAfter(ctx, 0)
                    } else {
                        AccountStore.setResendAfter(ctx, System.currentTimeMillis() + sec * 1000L)
                    }
                }
                if (mode == "signup") {
                    // The exact consent sentence shown beside the tick is sent with the signup.
                    // Signed stores keys and name; Limbo only records the pending email. Both
                    // clear the resend window and tries, then open the code gate.
                    when (val s = MailClient.signUp(ctx, name.trim(), email.trim(), pw, ref.trim(), consent)) {
                        is MailClient.Signed -> { AccountStore.setKeys(ctx, s.pk, s.sk); AccountStore.setName(ctx, name.trim()); AccountStore.landPending(ctx, email); AccountStore.setResendAfter(ctx, 0); AccountStore.resetTries(ctx); Telemetry.event("signup", mapOf("ok" to true)); verify = true }
                        is MailClient.Limbo  -> { AccountStore.landPending(ctx, email); AccountStore.setResendAfter(ctx, 0); AccountStore.resetTries(ctx); Telemetry.event("resume-verify", null); verify = true }
                        else -> { backoff(false); err = replyError(s) }
                    }
                } else {
                    // A Signed reply stores the keys, keeps the email as the display name and
                    // calls onSignedIn directly without the code gate; Limbo sends the user to
                    // verification instead.
                    when (val s = MailClient.signIn(ctx, email.trim(), pw)) {
                        is MailClient.Signed -> { AccountStore.setKeys(ctx, s.pk, s.sk); AccountStore.setName(ctx, email.trim()); AccountStore.setResendAfter(ctx, 0); AccountStore.resetTries(ctx); Telemetry.event("signin", mapOf("ok" to true)); onSignedIn() }
                        // Never-verified account: finish the email verification first.
                        is MailClient.Limbo  -> { AccountStore.landPending(ctx, email); AccountStore.setResendAfter(ctx, 0); AccountStore.resetTries(ctx); Telemetry.event("resume-verify", null); verify = true }
                        else -> { backoff(false); err = replyError(s) }
                    }
                }
                // Reached after every branch, so the button re-enables whether the call succeeded
                // or failed; if verify was set, the next composition shows VerifyForm.
                busy = false
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Switching mode keeps the typed fields but clears the error, so a message from one mode
        // never shows in the other.
        TextButton(onClick = { mode = if (mode == "signup") "login" else "signup"; err = null }) {
            Text(if (mode == "signup") stringResource(R.string.ob_have_account) else stringResource(R.string.ob_no_account), color = HoneTextFaint)
        }
        // Offered only in login mode; setting mode to "reset" makes the next composition return
        // ResetForm.
        if (mode == "login") TextButton(onClick = { mode = "reset"; err = null }) { Text("Forgot password?", color = HoneTextFaint) }
        // Skip and the import-key link below just call the caller's callbacks; nothing is sent to
        // the server here.
        TextButton(onClick = onSkip) { Text(stringResource(R.string.ob_skip), color = HoneTextFaint) }
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onImportKey) { Text(stringResource(R.string.ob_import_key), color = HoneTextDim) }
    }
}

/** Password reset: email a 6-digit code, then enter it together with a new password. */
@Composable fun ResetForm(startEmail: String, onDone: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(startEmail) }
    var code by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    // false shows only the email step; true adds the code and new-password fields and swaps the
    // button.
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // msg carries neutral status text and err carries failures, each shown in its own style.
    var msg by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    Page {
        Title("Reset your password")
        Body("We'll email you a 6-digit code. It works for 10 minutes.", dim = true)
        OutlinedTextField(value = email, onValueChange = { email = it.trim() }, label = { Text(stringResource(R.string.ob_email), color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))

        if (sent) {
            // Non-digits are dropped and the value is cut to six, so pasting "12 34-567" leaves
            // "123456".
            OutlinedTextField(value = code, onValueChange = { code = it.filter(Char::isDigit).take(6) }, label = { Text("6-digit code", color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(value = pw, onValueChange = { pw = it }, label = { Text("New password (10+)", color = HoneTextFaint) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        }

        msg?.let { Body(it, dim = true) }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

        if (!sent) {
            // Sending needs only an "@" in the address and no call in flight.
            BigButton("Send code", enabled = email.contains("@") && !busy) {
                busy = true; err = null
                scope.launch {
                    // On Started the form moves to the code step; mailEnabled picks between the
                    // inbox hint and the operator-reset message. Any other reply becomes an error
                    // through replyError.
                    when (val s = MailClient.resetStart(ctx, email.trim())) {
                        is MailClient.Started -> { sent = true; msg = if (s.mailEnabled) "Check your inbox for the code."
                            else "Email isn't set up on this coop. Ask the operator to reset you with the command slip printed at setup." }
                        else -> err = replyError(s)
                    }
                    busy = false
                }
            }
        } else {
            // Needs exactly six digits and a new password of at least 10 characters.
            BigButton("Set new password", enabled = code.length == 6 && pw.length >= 10 && !busy) {
                busy = true; err = null
                scope.launch {
                    // A Signed reply stores the new keys, keeps the email as the name, logs the
                    // reset sign-in and hands the email back, which in AccountFlow switches to the
                    // login mode.
                    when (val s = MailClient.reset(ctx, email.trim(), code, pw)) {
                        is MailClient.Signed -> { AccountStore.setKeys(ctx, s.pk, s.sk); AccountStore.setName(ctx, email.trim()); Telemetry.event("signin", mapOf("method" to "password-reset", "ok" to true)); onDone(email) }
                        else -> err = replyError(s)
                    }
                    busy = false
                }
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Cancel uses the same onDone callback as success, passing the current email back, so the
        // caller treats both the same way.
        TextButton(onClick = { onDone(email) }) { Text(stringResource(R.string.cancel), color = HoneTextFaint) }
    }
}

/** Email verification: enter the 6-digit code sent to the account's address, or resend it. */
@Composable fun VerifyForm(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    Page {
        Title(stringResource(R.string.ob_verify_title))
        // Names the stored account email, or an empty string when none is stored.
        Body(stringResource(R.string.ob_verify_body, AccountStore.email(ctx) ?: ""), dim = true)
        // The same digit filter as the reset form: only digits are kept, at most six.
        OutlinedTextField(value = code, onValueChange = { code = it.filter(Char::isDigit).take(6) }, label = { Text(stringResource(R.string.ob_code), color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, color = HoneGreen) }
        // Submitting is allowed only with exactly six digits.
        BigButton(stringResource(R.string.ob_verify_button), enabled = code.length == 6) {
            // On Verified, an account name, if present, is stored as the chain account. A sealed
            // server key, if present, is opened with the stored secret key and saved only when
            // opening returns non-null. onDone then runs.
            scope.launch { when (val s = MailClient.verify(ctx, code)) {
                is MailClient.Verified -> { s.account?.let { AccountStore.setChainAccount(ctx, it) }; s.sctSealB64?.let { sealed -> MailClient.openSealedServerKey(AccountStore.sk(ctx), sealed)?.let { AccountStore.setServerKey(ctx, it) } }; onDone() }
                is MailClient.WrongCode -> err = "That code is wrong. ${if (s.attemptsLeft > 0) "${s.attemptsLeft} tries left." else "Sent a fresh one."}"
                is MailClient.Gone -> err = "Code expired. Send a new one."
                else -> err = replyError(s)
            } }
        }
        // stringResource is composable and cannot be called inside the click lambda, so the
        // confirmation text is resolved here during composition.
        val sentTo = stringResource(R.string.ob_verify_body, AccountStore.email(ctx) ?: "")
        // Resends to the stored email; a Limited reply shows the server's retryAfter seconds.
        TextButton(onClick = { scope.launch { when (val s = MailClient.resend(ctx, AccountStore.email(ctx) ?: "")) {
            is MailClient.Started -> info = sentTo
            is MailClient.Limited -> err = "Slow down: ${s.retryAfter}s."
            else -> err = replyError(s)
        } } }) { Text(stringResource(R.string.ob_resend), color = HoneTextFaint) }
        // Back calls the same onDone as a successful check, which in AccountFlow is onSignedIn and
        // moves on to the welcome page.
        TextButton(onClick = onDone) { Text(stringResource(R.string.ob_back), color = HoneTextFaint) }
    }
}

/* ── Add your first camera ────────────────────────────────────────────────── */
// Scan this Wi-Fi, log in to the camera, test it, then privacy + start listening.

/** The phone's IPv4 address on a Wi-Fi network, or null when not on Wi-Fi. */
fun wifiIp(ctx: Context): String? {
    // Scans every network, keeps those with Wi-Fi transport, takes the first IPv4 link address of
    // each and returns the first one found. It returns null with no ConnectivityManager, no Wi-Fi,
    // or Wi-Fi with only IPv6 addresses.
    val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
    return cm.allNetworks.mapNotNull { net ->
        val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@mapNotNull null
        cm.getLinkProperties(net)?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
    }.firstOrNull()
}

/**
 * A public entry point to the private scanLan, with the same blocking behaviour.
 */
fun scanLanPublic(ctx: Context): List<FoundCamera> = scanLan(ctx)

/** Discovers cameras on this Wi-Fi, holding a multicast lock for the duration of the scan. */
private fun scanLan(ctx: Context): List<FoundCamera> {
    // The lock comes from the application context and is null when no WifiManager is available;
    // the scan still runs without it.
    val lock = ctx.applicationContext.getSystemService(WifiManager::class.java)?.createMulticastLock("hone:discovery")
    if (lock != null) {
        // Not reference-counted, so the single release below frees it however many times it was
        // acquired.
        lock.setReferenceCounted(false)
        // A failed acquire is swallowed and discovery goes ahead anyway.
        runCatching { lock.acquire() }
    }
    try {
        // Discovery receives the phone's Wi-Fi address, which is null when the phone is not on
        // Wi-Fi.
        return Discovery.discover(wifiIp(ctx))
    } finally {
        // Runs even when discover throws, so the lock is always released; errors from release are
        // ignored.
        runCatching { lock?.release() }
    }
}

/** The public cell for a station: from the sightings engine's last fix, else the newest last-known
 *  location across providers (needs coarse location); null when there is no fix. */
fun stationCell(ctx: Context): String? {
    // A fix from the sightings engine wins and skips the permission check entirely.
    SightingsEngine.lastFix()?.let { return BirdsSync.publicCell(ctx, it.latitude, it.longitude, it.accuracy) }
    // Without coarse location permission there is no fallback and no cell.
    if (ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
    // Asks every enabled provider for its last known location, treats exceptions as no location
    // and keeps the newest by time; gps at time 100 and network at time 200 gives the network fix.
    val last = lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time } ?: return null
    return BirdsSync.publicCell(ctx, last.latitude, last.longitude, last.accuracy)
}

@Composable fun AddCameraFlow(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // scan → scanning → found → login → testing → tier → privacy → listening ("add by hand" jumps from found to privacy).
    var step by remember { mutableStateOf("scan") }
    // The cameras from the last scan, replaced whole on each rescan.
    var cams by remember { mutableStateOf(listOf<FoundCamera>()) }
    var sel by remember { mutableStateOf<FoundCamera?>(null) }
    // Prefilled as the camera user name; the user can change it.
    var user by remember { mutableStateOf("admin") }
    var pass by remember { mutableStateOf("") }
    // The last probe result; read by the tier card and by the privacy step when it builds the
    // Station.
    var probe by remember { mutableStateOf<ProbeResult?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var rulesTicked by remember { mutableStateOf(false) } // the rules tick that enables Start
    var noticeAccepted by remember { mutableStateOf(false) } // no camera: the phone itself listens (sound notice, mic permission)
    // These strings are resolved during composition because the probe coroutine below cannot call
    // stringResource.
    val noLogin = stringResource(R.string.fr_bad_login)
    val noAudio = stringResource(R.string.fr_no_audio)
    val cantReach = stringResource(R.string.fr_cant_reach)
    // The result is ignored; Start does not wait for the user's answer.
    val permsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* best-effort; the prompt does the work */ }

    // Shows the scanning step, runs the blocking scanLan on the IO dispatcher, then stores the
    // list and moves to "found" back on the composition scope.
    fun doScan() {
        step = "scanning"
        scope.launch {
            val found = withContext(Dispatchers.IO) { scanLan(ctx) }
            cams = found; step = "found"
        }
    }
    // Runs once when this flow first enters composition; the step check limits the automatic scan
    // to the starting step.
    LaunchedEffect(Unit) { if (step == "scan") doScan() }

    when (step) {
        "scanning" -> { Body(stringResource(R.string.fr_scanning)); LinearProgressIndicator(Modifier.fillMaxWidth()) }

        "found" -> {
            // Re-read on every composition, so joining Wi-Fi changes the message on the next
            // redraw. The text picks, in order: needs Wi-Fi, none found, one camera by name or
            // host, or a count.
            val onWifi = wifiIp(ctx) != null
            if (!onWifi) Body(stringResource(R.string.fr_needs_wifi))
            else if (cams.isEmpty()) Body(stringResource(R.string.fr_found_none))
            else if (cams.size == 1) {
                Body(stringResource(R.string.fr_found_one, cams[0].name ?: cams[0].host))
            } else Body(stringResource(R.string.fr_found_many, cams.size))
            cams.forEach { c ->
                Card(Modifier.fillMaxWidth()) {
                    // Picking a camera clears any earlier login error and opens the login step for
                    // it.
                    TextButton(onClick = { sel = c; err = null; step = "login" }, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                        Text(c.name ?: c.host, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            OutlinedButton(onClick = { doScan() }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.fr_scan_again)) }
            // Skips login, testing and tier; noticeAccepted makes the privacy step show the sound
            // notice and take the phone-listening path.
            TextButton(onClick = { noticeAccepted = true; step = "privacy" }) { Text(stringResource(R.string.fr_add_by_hand), color = HoneTextDim) }
        }

        "login" -> {
            Title(stringResource(R.string.fr_cam_login)); Body(stringResource(R.string.fr_cam_login_hint), dim = true)
            OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text(stringResource(R.string.fr_user), color = HoneTextFaint) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text(stringResource(R.string.fr_pass), color = HoneTextFaint) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) } // per-camera login failure, in words
            BigButton(stringResource(R.string.fr_connect)) {
                // Does nothing when no camera is selected.
                val c = sel ?: return@BigButton
                // The testing step shows a progress bar while the probe runs on the IO dispatcher.
                step = "testing"; err = null
                scope.launch {
                    val r = withContext(Dispatchers.IO) { StationSetup.probe(c, user.trim(), pass) }
                    probe = r
                    // Checked in order: bad login, then no audio, then an unreachable relay. Only
                    // relayed == false fails, so a null relayed passes; each failure returns to
                    // login with its message.
                    when {
                        r.unauthorized -> { err = noLogin; step = "login" }
                        r.audioStarved -> { err = noAudio; step = "login" }
                        r.relayed == false -> { err = cantReach; step = "login" }
                        else -> step = "tier"
                    }
                }
            }
            // Goes back to the existing list without rescanning.
            TextButton(onClick = { step = "found" }) { Text(stringResource(R.string.fr_back), color = HoneTextFaint) }
        }

        "testing" -> { Body(stringResource(R.string.fr_testing)); LinearProgressIndicator(Modifier.fillMaxWidth()) }

        "tier" -> run {
            // The probe result is set before step becomes "tier", so it is present here.
            val p = probe!!
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tier "A" and "B" get their own headings; any other value uses the tier C
                    // text.
                    Text(stringResource(when (p.tier) { "A" -> R.string.fr_tier_a; "B" -> R.string.fr_tier_b; else -> R.string.fr_tier_c }),
                        style = MaterialTheme.typography.titleMedium)
                    // The background-noise suffix appears only when the probe measured noiseDb.
                    val noise = p.noiseDb?.let { " · background $it dB" } ?: ""
                    // The rate is divided by 1000 for kHz, so 16000 shows as 16.
                    Text("Tier ${p.tier} · ${p.rate/1000} kHz ${p.codec} · ${p.kbps} kbps$noise", color = HoneTextFaint, style = MaterialTheme.typography.labelSmall)
                }
            }
            BigButton(stringResource(R.string.fr_continue)) { step = "privacy" }
        }

        "privacy" -> {
            // The phone-listening path shows the sound-sensing notice text; the camera path shows
            // the privacy string.
            val md = if (noticeAccepted) SoundSensing.NOTICE else stringResource(R.string.fr_privacy)
            Body(md)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rulesTicked, onCheckedChange = { rulesTicked = it })
                Text(stringResource(R.string.fr_rules_tick), style = MaterialTheme.typography.bodyMedium)
            }
            BigButton(stringResource(R.string.fr_start), enabled = rulesTicked) {
                // The request list is built each press, and only permissions still missing are
                // requested.
                val perms = mutableListOf(android.Manifest.permission.ACCESS_COARSE_LOCATION) // for the station's public cell
                if (noticeAccepted) perms.add(android.Manifest.permission.RECORD_AUDIO)
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is asked for
                // only there.
                if (Build.VERSION.SDK_INT >= 33) perms.add(android.Manifest.permission.POST_NOTIFICATIONS)
                val missing = perms.filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                // The prompt is launched without waiting; setup below carries on at once, whatever
                // the user answers.
                if (missing.isNotEmpty()) permsLauncher.launch(missing.toTypedArray())
                if (noticeAccepted) {
                    // Phone-listening path: accepting the notice enables sound sensing before
                    // NodeService starts.
                    SoundSensing.acceptNoticeAndEnable(ctx)
                    NodeService.start(ctx)
                } else {
                    // Camera path: the station id comes from the probe's id source and value plus
                    // this install's seat key; label falls back to "Camera", onvif comes from the
                    // selected camera and cell may be null.
                    val r = probe!!
                    val st = Station(
                        id = StationSetup.stationId(r.idSource, r.idValue, Telemetry.seatPub(ctx)),
                        label = r.model ?: "Camera", host = r.host, port = r.port, path = r.path, onvif = sel?.onvif,
                        codec = r.codec, rate = r.rate, tier = r.tier, cell = stationCell(ctx),
                        idSource = r.idSource, enabled = true, addedMs = System.currentTimeMillis()
                    )
                    // Credentials are stored apart from the Station under its id, then the
                    // password is cleared from screen state.
                    StationStore.saveCreds(ctx, st.id, user.trim(), pass)
                    pass = ""
                    // The station is saved before StationService starts.
                    StationStore.save(ctx, st); StationService.start(ctx)
                }
                // The digest is scheduled on both the camera and phone-listening paths.
                Engagement.scheduleDigest(ctx)
                step = "listening"
            }
        }

        "listening" -> {
            Title(stringResource(R.string.fr_listening))
            // The runs-when hint is shown only after adding a camera, not for phone listening.
            if (!noticeAccepted) Body(stringResource(R.string.fr_runs_when), dim = true)
            BigButton(stringResource(R.string.fr_done)) { onDone() }
        }
    }
}
