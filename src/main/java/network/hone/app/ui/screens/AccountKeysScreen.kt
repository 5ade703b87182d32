/*
 * Manages the phone account's active signing key and confirms each signature that uses it. The
 * account name comes from a file the node writes. ActiveKeyCard takes a hex key, pasted or scanned
 * through SeedScanDialog and QrPreview, together with a password. It checks them, fetches the
 * account's public key from the chain off the main thread, and passes everything to
 * ActiveKeyVault.import. A tick counter then re-queries the vault's state. VaultPromptHost renders
 * whatever VaultPrompt.pending holds and completes that request with the typed password, or with
 * null to cancel.
 */
package network.hone.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.data.ActiveKeyVault
import network.hone.app.data.VaultPrompt

/**
 * Walks the ContextWrapper chain to the hosting FragmentActivity, or null when
 * there is none.
 */
fun android.content.Context.fragmentActivity(): FragmentActivity? {
    // Starts at the receiver, so an activity passed in directly is returned on the first pass. The
    // loop stops at the first context that is not a ContextWrapper, and then null is returned.
    var c: android.content.Context? = this
    while (c is android.content.ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}

/**
 * The witness account name the node stored on this device, or "" when it
 * cannot be read.
 */
fun witnessAccount(ctx: android.content.Context): String = try {
    // Trims the trailing newline and any other surrounding whitespace. A missing file or any read
    // error yields "", which the screen treats as no account set up.
    java.io.File(ctx.filesDir, "hone-node/witness_account").readText().trim()
} catch (_: Throwable) { "" }

/**
 * The Account keys screen: the active signing key and the agent key of the
 * account set up on this phone.
 */
@Composable
fun AccountKeysScreen(
    onBack: () -> Unit,
    onAddAgent: () -> Unit,
    onAgentWallet: () -> Unit,
) {
    val ctx = LocalContext.current
    // With no key, remember reads the file once for as long as the screen stays in the
    // composition. A file written later shows up only after the screen is recomposed from scratch.
    val acct = remember { witnessAccount(ctx) }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Account keys", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = onBack) { Text("Back") }
        }
        // Without an account only a note is shown; otherwise the active key
        // card, then the agent key actions.
        if (acct.isEmpty()) {
            Text(
                "This phone is not set up with an account yet.",
                color = network.hone.app.ui.theme.honeTextDim,
            )
        } else {
            // ActiveKeyCard gets its default no-op onChanged here, so an import or removal
            // refreshes only the card's own state.
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
                ActiveKeyCard(acct)
            } }
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Agent key", fontWeight = FontWeight.SemiBold)
                Text(
                    AgentKeyText.scope(acct),
                    color = network.hone.app.ui.theme.honeTextDim,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onAddAgent) { Text("Add agent") }
                    OutlinedButton(onClick = onAgentWallet) { Text("Agent wallet") }
                }
            } }
        }
    }
}

/**
 * The active signing key of @[account]: its state, the paste field that
 * imports it, and removal.
 * [onChanged] fires after import or removal.
 */
@Composable
fun ActiveKeyCard(account: String, onChanged: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A refresh counter. Bumping it after an import or removal invalidates the remember(tick)
    // blocks, so has and legacy query the vault again.
    var tick by remember { mutableIntStateOf(0) }
    // Both vault queries run on the first composition and again only when tick changes, not on
    // every recomposition.
    val has = remember(tick) { ActiveKeyVault.has(ctx) }
    val legacy = remember(tick) { ActiveKeyVault.hasLegacy(ctx) }
    // Holds the pasted or scanned key. Typing trims it at once, so "  ab " is stored as "ab".
    var hex by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    // Optional second factor, off by default.
    var bio by remember { mutableStateOf(false) }
    // Set while the chain lookup and import run. It disables the import button and changes its
    // label.
    var busy by remember { mutableStateOf(false) }
    // scan opens SeedScanDialog and confirmRemove opens the removal dialog. Both dialogs are drawn
    // after the Column.
    var scan by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Sending key", fontWeight = FontWeight.SemiBold)
        Text(
            "active key \u00b7 @$account",
            color = network.hone.app.ui.theme.honeTextFaint,
            fontFamily = network.hone.app.ui.theme.HoneMono,
            style = MaterialTheme.typography.labelSmall,
        )
        // When a key is stored, only its status and a remove button are shown. The paste form
        // appears only while has is false.
        if (has) {
            // Shows the first 10 characters of the stored public key, the keystore protection
            // level, and whether a fingerprint is also needed.
            Text(
                "On this phone \u00b7 ${ActiveKeyVault.pub(ctx)?.take(10)}\u2026 \u00b7 encrypted " +
                    "with your password (Argon2id), wrapped by the phone's ${ActiveKeyVault.protection()} keystore" +
                    (if (ActiveKeyVault.usesBiometric(ctx)) " \u00b7 fingerprint also required" else "") +
                    ". Every signature shows what it signs and asks for the password.",
                color = network.hone.app.ui.theme.honeTextDim,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(onClick = { confirmRemove = true }) { Text("Remove key") }
        } else {
            // A legacy key can exist while has is false, so this notice and its remove button
            // appear above the paste form.
            if (legacy) {
                // The older fingerprint-only key can no longer sign; it has to
                // be imported again with a password.
                Text(
                    "The key stored by an older version is locked by fingerprint " +
                        "only and can no longer sign. Import it again with a password, " +
                        "or remove it.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Uses the same confirmation dialog as Remove key. That dialog calls
                // ActiveKeyVault.remove(ctx) and bumps tick.
                TextButton(onClick = { confirmRemove = true }) { Text("Remove stored key") }
            }
            Text(
                "Sending, backing and the agent key need @$account's ACTIVE key " +
                    "(not the posting key used for birds). It is checked against " +
                    "the chain and stored only as ciphertext.",
                color = network.hone.app.ui.theme.honeTextDim,
                style = MaterialTheme.typography.labelSmall,
            )
            // Paste form: hex key, then the personal password twice.
            OutlinedTextField(
                value = hex,
                onValueChange = { hex = it.trim(); err = null },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Private key (64 hex characters)") },
                trailingIcon = {
                    TextButton(onClick = { scan = true }) { Text("Scan") }
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                supportingText = {
                    val n = hex.removePrefix("0x").length
                    Text("$n/64")
                },
                isError = err != null,
            )
            // Any edit to this field or the one below clears err, so a stale message disappears as
            // the user types.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; err = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Choose a personal password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = passwordConfirm,
                onValueChange = { passwordConfirm = it; err = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Repeat the password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Also require fingerprint", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Extra lock. The password is always required.",
                        color = network.hone.app.ui.theme.honeTextFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The switch value is passed as the last argument of ActiveKeyVault.import and is
                // not used anywhere else here.
                Switch(checked = bio, onCheckedChange = { bio = it })
            }
            // Holds a validation message from submit or the error string returned by import. It
            // also turns the key field red through isError.
            err?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The password cannot be recovered by anyone.
            Text(
                "Nobody can recover this password. If you forget it, remove the " +
                    "key and import it again.",
                color = network.hone.app.ui.theme.honeTextFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // Checks run in order and stop at the first failure: key shape, password length, then
            // matching passwords. For example, "0xAB…" with 64 hex digits after the prefix is
            // lowercased, stripped to 64 characters and accepted. A 63-digit key reports "got 63".
            fun submit() {
                val h = hex.trim().lowercase().removePrefix("0x")
                if (!Regex("[0-9a-f]{64}").matches(h)) {
                    err = "Expected 64 hex characters (0-9, a-f); got ${h.length}"
                    return
                }
                // The length counts UTF-16 characters, so a 9-character password fails even if it
                // repeats correctly.
                if (password.length < 10) {
                    err = "Use a password of at least 10 characters"
                    return
                }
                if (password != passwordConfirm) {
                    err = "The passwords do not match"
                    return
                }
                // Import needs the hosting FragmentActivity. When none is found the form keeps its
                // inputs and shows the error.
                val activity = ctx.fragmentActivity() ?: run { err = "No activity"; return }
                // The password is copied into a CharArray before the state strings are cleared. As
                // a result, if the import fails the user has to type the key and both passwords
                // again.
                val pw = password.toCharArray()
                hex = ""
                password = ""
                passwordConfirm = ""
                err = null
                // The form is cleared and busy is set before the coroutine starts, so a second tap
                // cannot resubmit the same input.
                busy = true
                // Runs in the composition's scope, so the work is cancelled if the card leaves the
                // composition first.
                scope.launch {
                    // Fetch the account's public key from the chain off the
                    // main thread, then import against it.
                    val pub = withContext(Dispatchers.IO) { fetchChainActivePub(account) }
                    // import returns a message on failure, which is shown under the form, and null
                    // on success, which clears err.
                    err = ActiveKeyVault.`import`(activity, h, pw, pub, bio)
                    busy = false
                    // Re-queries has and legacy. After a successful import the paste form is
                    // replaced by the stored-key status.
                    tick++
                    onChanged()
                }
            }
            // Only checks that the key and password are non-empty and nothing is running.
            // Everything else is checked in submit and reported through err.
            Button(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth(),
                enabled = hex.isNotEmpty() && password.isNotEmpty() && !busy,
            ) { Text(if (busy) "Checking and encrypting\u2026" else "Import active key") }
        }
    }
    if (scan) {
        // The scanned key is assigned directly, skipping the field's trim. The scanner has already
        // trimmed, lowercased and checked it against the 64-hex pattern.
        SeedScanDialog(
            onResult = { h ->
                hex = h
                scan = false
            },
            onClose = { scan = false },
        )
    }
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Remove key?") },
            text = { Text("Remove the stored active key? Sending, backing and adding agents need it again.") },
            confirmButton = {
                TextButton(onClick = {
                    ActiveKeyVault.remove(ctx)
                    confirmRemove = false
                    tick++
                    onChanged()
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Shows the pending [VaultPrompt] request: what is about to be signed and a
 * password field, with a live countdown while wrong passwords lock it out.
 */
@Composable
fun VaultPromptHost() {
    // When no request is pending, nothing is drawn and nothing else in this function runs.
    val req = VaultPrompt.pending ?: return
    val c = req.confirm
    // Keyed on the request, so a new request starts with an empty field and a fresh clock.
    var pw by remember(req) { mutableStateOf("") }
    var now by remember(req) { mutableLongStateOf(System.currentTimeMillis()) }
    // Updates now every 500 ms so the lockout countdown re-renders. The loop is cancelled when the
    // request changes or the host leaves the composition.
    LaunchedEffect(req) {
        while (true) {
            delay(500)
            now = System.currentTimeMillis()
        }
    }
    // Integer division truncates. If waitUntil is 12,300 ms ahead, the text shows 12 s. A deadline
    // already past is held at 0, which enables the field and the button.
    val lockedSecs = ((c.waitUntil - now) / 1000).coerceAtLeast(0)
    // Clears the field and hands the password (or null to cancel) to the request.
    fun answer(chars: CharArray?) {
        // The field is cleared before the request is completed, so the password text does not stay
        // in the dialog state.
        pw = ""
        req.answer.complete(chars)
    }
    // Dismissing the dialog by tapping outside it or pressing back counts as a cancel, just like
    // the Cancel button.
    AlertDialog(
        onDismissRequest = {
            answer(null)
        },
        title = { Text("Confirm signature") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Three fixed rows come first, Action, Amount and Destination, followed by each
                // label/value pair from cur.extra in order. Every label sits in a 96 dp column.
                c.let { cur ->
                    listOf("Action" to cur.action, "Amount" to cur.amountText, "Destination" to cur.destination)
                        .plus(cur.extra)
                        .forEach { (label, value) ->
                            Row(verticalAlignment = Alignment.Top) {
                                Text(label, color = network.hone.app.ui.theme.honeTextDim, modifier = Modifier.width(96.dp))
                                Text(value, fontWeight = FontWeight.Medium)
                            }
                        }
                }
                Text(
                    "Signed with your active key. It is unlocked for this one " +
                        "signature, then locked again.",
                    color = network.hone.app.ui.theme.honeTextFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The field is disabled during a lockout, and the confirm button is disabled too.
                OutlinedTextField(
                    value = pw,
                    onValueChange = { pw = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    enabled = lockedSecs == 0L,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                // The lockout message takes precedence over the request's own error. When there is
                // neither, no error line is shown.
                val msg = when {
                    lockedSecs > 0 -> "Too many wrong passwords. Try again in ${lockedSecs} s."
                    else -> c.error
                }
                if (msg != null) {
                    Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    answer(pw.toCharArray())
                },
                enabled = pw.isNotEmpty() && lockedSecs == 0L,
            ) { Text("Unlock and sign") }
        },
        dismissButton = {
            TextButton(onClick = { answer(null) }) { Text("Cancel") }
        },
    )
}

/**
 * Scans a 64-hex private key QR with the camera and hands the key to
 * [onResult]; asks for the camera permission when it is missing.
 */
@Composable
private fun SeedScanDialog(onResult: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Starts from the current permission state. The launcher callback below updates it with the
    // user's answer.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks once each time the dialog enters the composition. After a denial the dialog shows only
    // the permission notice until it is reopened.
    LaunchedEffect(Unit) {
        if (!granted) permLauncher.launch(Manifest.permission.CAMERA)
    }
    // Starts as an instruction and is replaced by an error each time a QR code decodes to
    // something other than a key.
    var note by remember { mutableStateOf("Point the camera at the key's QR code") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Scan a key QR") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (granted) {
                    // The camera preview is composed only once permission is granted, so nothing
                    // is bound to the camera before that.
                    QrPreview(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        onScanned = { raw ->
                            val hex = raw.trim().lowercase().removePrefix("0x")
                            if (Regex("[0-9a-f]{64}").matches(hex)) {
                                // Returning true makes QrPreview set its done flag and ignore all
                                // later frames.
                                onResult(hex)
                                true
                            } else {
                                note = "That QR code is not a 64-hex key"
                                // Returning false leaves done unset, so the next decoded frame is
                                // offered again.
                                false
                            }
                        },
                    )
                } else {
                    Text("Camera permission is needed to scan.", color = network.hone.app.ui.theme.honeTextDim)
                }
                Text(note, color = network.hone.app.ui.theme.honeTextDim, style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}

/**
 * Live camera preview with ZXing QR decoding on each frame: [onScanned] gets the
 * decoded text and returns whether to STOP (true) or keep scanning (false). The
 * analysis executor is shut down and the use cases unbound when the preview
 * leaves the composition, and a provider that is ready only after that binds nothing.
 */
@Composable
private fun QrPreview(modifier: Modifier, onScanned: (String) -> Boolean) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // A single thread analyzes frames one at a time, so the one QRCodeReader is never used by two
    // frames at once. The dispose block shuts it down.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Read on the analysis thread and written on the main thread. Once set, every later frame is
    // closed without being decoded.
    val done = remember { mutableStateOf(false) }
    // Requested once per composition. Both the dispose block and the factory's listener read this
    // same future.
    val providerFuture = remember { ProcessCameraProvider.getInstance(ctx) }
    // The use cases bound to the lifecycle, kept so they can be unbound on dispose.
    val boundUseCases = remember { mutableListOf<UseCase>() }
    // Shuts the executor down before unbinding, so a provider listener that runs later sees
    // isShutdown and returns. runCatching covers a future that failed or an unbind that throws.
    DisposableEffect(Unit) {
        onDispose {
            executor.shutdown()
            val bound = boundUseCases.toTypedArray()
            boundUseCases.clear()
            runCatching { providerFuture.get().unbind(*bound) }
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { c ->
            val previewView = PreviewView(c)
            providerFuture.addListener(
                {
                    // The preview may have left before the provider was ready: the dispose block
                    // has shut the executor down, and nothing is bound that nothing would unbind.
                    if (executor.isShutdown) return@addListener
                    // Runs on the main executor after the provider is ready, so the binding below
                    // happens on the main thread.
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    // KEEP_ONLY_LATEST drops frames that arrive while one is being decoded, so
                    // slow decoding never builds up a queue.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // The reader is reused for every frame and reset after each attempt, whether
                    // the decode succeeded or failed.
                    val reader = QRCodeReader()
                    analysis.setAnalyzer(executor) { proxy ->
                        try {
                            if (done.value) return@setAnalyzer
                            // In CameraX's default YUV_420_888 analysis format, plane 0 is
                            // luminance, which is all a QR decode needs.
                            val plane = proxy.planes[0]
                            val buf = plane.buffer
                            // Copy the luminance plane, decode it, then wipe the copy.
                            val frame = ByteArray(buf.remaining())
                            buf.get(frame)
                            val text: String? = try {
                                // Uses rowStride as the data width because rows may carry padding,
                                // then crops to proxy.width by proxy.height starting at the
                                // origin.
                                val src = com.google.zxing.PlanarYUVLuminanceSource(
                                    frame, plane.rowStride, proxy.height, 0, 0, proxy.width, proxy.height, false,
                                )
                                // decode throws when a frame holds no readable QR code. The catch
                                // turns that, and any other failure, into null, so frames with no
                                // QR code are silently skipped.
                                reader.decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(src))).text
                            } catch (_: Throwable) {
                                null
                            } finally {
                                // Zeroes the copied frame after each attempt, whether or not a key
                                // was found in it.
                                java.util.Arrays.fill(frame, 0)
                                reader.reset()
                            }
                            if (text != null) {
                                // onScanned runs on the main thread. done is checked again there
                                // because several decoded frames may be posted before the first
                                // one is accepted.
                                ContextCompat.getMainExecutor(c).execute {
                                    if (!done.value && onScanned(text)) done.value = true
                                }
                            }
                        } finally {
                            // Each frame is always closed, including frames skipped because of
                            // done. ImageAnalysis delivers the next frame only after the current
                            // one is closed.
                            proxy.close()
                        }
                    }
                    // Records what is about to be bound, so the dispose block can unbind exactly
                    // these use cases.
                    boundUseCases.clear()
                    boundUseCases.add(preview)
                    boundUseCases.add(analysis)
                    // A binding failure is swallowed. The preview then stays blank and no frames
                    // reach the analyzer.
                    runCatching { provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis) }
                },
                ContextCompat.getMainExecutor(c),
            )
            previewView
        },
    )
}
