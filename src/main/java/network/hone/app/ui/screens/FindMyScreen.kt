/*
 * Builds the Find My screen, a single scrolling Compose list where the user stores a key for a
 * phone role, names devices, shares location, manages a hardware grant and reads sightings. Data
 * reaches the screen through one refresh counter. Each action that changes stored data bumps the
 * counter, and a LaunchedEffect keyed on it reloads owned devices, shares and sightings on the IO
 * dispatcher through loadFindMyData. Some state holders are passed as MutableState objects to
 * ShareLocationItem and SharedWithMeHeader, so those items read and write the same state as the
 * screen. signer wraps ActiveKeyVault signing as a suspend function, and HardwareGrantCard runs
 * HwKeys actions off the UI thread and reports them through the shared status line.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.data.ActiveKeyVault
import network.hone.app.data.VaultPrompt
import network.hone.app.sightings.DeviceSighting
import network.hone.app.sightings.FindMy
import network.hone.app.sightings.LocalSightingIndex
import network.hone.app.sightings.HwKeys
import network.hone.app.sightings.RoleKeys
import network.hone.app.sightings.SightingStore
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.theme.HoneGreen
import network.hone.app.ui.theme.HoneTextDim
import network.hone.app.ui.theme.HoneTextFaint

/** What each phone role's key is for. */
private val ROLE_HELP = mapOf(
    "memo" to "memo key: decrypts location shares sent to your account.",
    "posting" to "posting key: signs bird uploads from this phone.",
)

/**
 * Sets the order of the role buttons. "hide" is the default role and has no ROLE_HELP entry, so no
 * help line is shown while it is selected.
 */
private val PHONE_ROLES = listOf("hide", "posting", "memo")

/**
 * Formats each byte as two lowercase hex digits, so a negative byte still gives two digits: bytes
 * 0x0a and 0xff become "0aff".
 */
private fun ByteArray.hx(): String =
    joinToString("") { "%02x".format(it) }

/**
 * Shows the Find My screen and reloads its data whenever refreshTick changes; onBack is called
 * only by the Back button.
 */
@Composable
fun FindMyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Uses the engine's existing store when there is one, otherwise builds a new store over the
    // application context. remember keeps whichever one is chosen for the life of this
    // composition.
    val store = remember { SightingsEngine.storeOrNull()
        ?: SightingStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // A null value means the first load has not finished, and the Sightings header shows
    // "querying…" until it does.
    var results by remember { mutableStateOf<List<DeviceSighting>?>(null) }
    // Kept as a MutableState object so it can be handed to ShareLocationItem. Each pair holds a
    // device name and its public key hex, which is how devicePubFor matches and returns them.
    val ownedState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var owned by ownedState
    val sharedState = remember { mutableStateOf<List<SightingStore.Shared>>(emptyList()) }
    var shared by sharedState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // The memory query runs on open and again whenever this counter changes.
    val refreshState = remember { mutableIntStateOf(0) }
    var refreshTick by refreshState
    var role by remember { mutableStateOf("hide") }
    var input by remember { mutableStateOf("") }
    // Set only when enrollRoleKey returns the exact success line for the current role, so any
    // failure clears it.
    var selected by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val sharedText = remember { mutableStateOf("") }
    // This phone, or one of its own keys from `owned`.
    val selectedDevice = remember { mutableStateOf("This phone") }
    // Computed once and never re-keyed, so this text does not change while the screen stays
    // composed.
    val pubHex = remember { RoleKeys.devicePub(context).hx() }

    // The effect restarts each time refreshTick changes. The three setters write Compose state
    // from the IO thread, and the screen recomposes from those writes.
    LaunchedEffect(refreshTick) {
        withContext(Dispatchers.IO) {
            loadFindMyData(store, context, setResults = { results = it }, setOwned = { owned = it },
                setShared = { shared = it })
        }
    }

    /** The pub a share targets: this phone's, or an owned key's. */
    fun devicePubFor(device: String): String? = when (device) {
        "This phone" -> pubHex
        else -> owned.firstOrNull { it.first == device }?.second
    }

    // Read here in the composable body because LazyColumn's builder lambda is not composable. It
    // is then passed into the items and helper calls.
    val labelSmall = MaterialTheme.typography.labelSmall

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding() // keep focused fields above the keyboard
            .padding(horizontal = 20.dp)
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onBack) { Text("← Back") }
                Text("Find My", fontWeight = FontWeight.Bold)
                if (status.isNotEmpty()) {
                    Text(status, color = HoneTextDim, style = labelSmall)
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Phone role", modifier = Modifier.weight(1f))
                    PHONE_ROLES.forEach { r ->
                        TextButton(onClick = { role = r }, enabled = role != r) {
                            Text(if (role == r) "● $r" else "○ $r")
                        }
                    }
                }
                if (role != "hide") {
                    Text(ROLE_HELP[role].orEmpty(), color = HoneTextFaint,
                        style = labelSmall)
                }
                TextField(value = input, onValueChange = { input = it },
                    label = { Text("this phone's $role key (64-hex)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The typed hex is cleared on both success and failure. Bumping refreshTick
                // reloads the lists after a key is stored.
                Button(
                    enabled = input.isNotBlank(),
                    onClick = {
                        status = enrollRoleKey(context, role, input)
                        selected = role.takeIf { status == "$role key stored on this phone" }
                        input = ""
                        refreshTick += 1
                    },
                ) { Text("Save $role key") }
                selected?.let {
                    Text("$it key saved", color = HoneTextDim, style = labelSmall)
                }
            }
        }

        item {
            // Clears any old status before the reload, so only messages from later actions are
            // shown.
            Button(onClick = { status = ""; refreshTick += 1 }) { Text("Query") }
        }

        item {
            Text("this phone's key: ${pubHex.take(16)}…", color = HoneTextDim, style = labelSmall)
        }

        // LazyColumn needs unique keys, so owned device names must not repeat.
        items(owned, key = { "own-${it.first}" }) { (name, pub) ->
            Text("$name · ${pub.take(12)}…", style = labelSmall)
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextField(value = name, onValueChange = { name = it },
                    label = { Text("device") }, modifier = Modifier.fillMaxWidth())
                TextField(value = note, onValueChange = { note = it },
                    label = { Text("name") }, modifier = Modifier.fillMaxWidth())
                // Only the device field must be non-blank. An empty name field is stored as an
                // empty string after trimming.
                Button(
                    enabled = name.isNotBlank(),
                    onClick = {
                        store.setName(name.trim(), note.trim())
                        refreshTick += 1
                    },
                ) { Text("Save name") }
            }
        }

        // Share or revoke a device's location.
        item { with(ShareLocationItem(labelSmall, ownedState, selectedDevice, sharedText, scope, context, pubHex, statusState)) { Content() } }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A grant change bumps refreshTick, so owned devices, shares and sightings reload
                // as well as the card itself.
                HardwareGrantCard(onChanged = { refreshTick += 1 }, setStatus = { status = it })
                Text("Shared with you", fontWeight = FontWeight.SemiBold)
                Text("${shared.size} share(s)", color = HoneTextDim, style = labelSmall)
            }
        }

        // Fetches what other accounts shared with this one.
        item { SharedWithMeHeader(context, labelSmall, scope, store, statusState, refreshState, sharedState) }

        // These keys must not repeat within `shared`. The "sh-" prefix separates them from the
        // owned-key rows, and the grantor's length marks where the grantor ends and the device
        // begins.
        items(shared, key = { "sh-${it.grantor.length}-${it.grantor}${it.device}" }) {
            Text("@${it.grantor} · ${it.device}", style = labelSmall)
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Sightings", fontWeight = FontWeight.SemiBold)
                // Separates "not loaded yet" (null) from an empty result, which shows "0
                // sighting(s)".
                Text(results?.let { "${it.size} sighting(s)" } ?: "querying…",
                    color = HoneTextDim, style = labelSmall)
            }
        }

        // Locale.US fixes the month abbreviations. sighting.ts is passed to Date as epoch
        // milliseconds.
        val format = SimpleDateFormat("MMM d HH:mm", Locale.US)
        // Gives an empty list while the first load is still running.
        val sightings = results ?: emptyList()
        items(sightings) { sighting ->
            Text("${format.format(Date(sighting.ts))} · ${sighting.owner}#${sighting.device}",
                color = HoneTextDim, style = labelSmall)
        }
    }
}

/**
 * Signs a message with the account key through [ActiveKeyVault], asking the
 * user to confirm; returns the signature hex, or null when there is no
 * activity to prompt from, no key here, or the signing did not succeed.
 */
internal fun signer(ctx: Context, title: String): suspend (String) -> String? =
    { sigMsg: String ->
        var c: Context = ctx
        while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
        val act = c as? FragmentActivity
        if (act == null || !ActiveKeyVault.has(ctx)) {
            // The loop above strips ContextWrapper layers until it finds a FragmentActivity.
            // Without one, or when the vault holds no key, nothing is signed and no prompt is
            // shown.
            null
        } else {
            // Any result other than Signed.Ok turns into null through the safe cast. Callers
            // therefore cannot tell a cancelled prompt apart from a failed signature.
            val signed = ActiveKeyVault.sign(
                act, sigMsg,
                VaultPrompt.Confirm(title, null, "Your account memory (Find My sharing entry)"),
            )
            (signed as? ActiveKeyVault.Signed.Ok)?.signatureHex
        }
    }

/** Stores a role key typed as 64 hex on this phone; returns the status line. */
private fun enrollRoleKey(ctx: Context, role: String, input: String): String = try {
    // Any exception thrown while parsing or storing is caught below and becomes the status line.
    val seed = network.hone.app.data.VaultCrypto.parseSeedHex(input)
    RoleKeys.set(ctx, role, seed)
    // Overwrites this seed array with zeros once RoleKeys.set has returned.
    seed.fill(0)
    "$role key stored on this phone"
} catch (e: Exception) {
    // The exception's message is shown as is, with a fixed line used when it has none. Either way
    // the caller's exact-match check fails, so selected becomes null.
    e.message ?: "Could not store the $role key"
}

/** Reads what Find My shows: a week of sightings this phone can open, its own devices and the
 *  devices shared with it. */
private fun loadFindMyData(
    store: SightingStore, ctx: Context, setResults: (List<DeviceSighting>) -> Unit,
    setOwned: (List<Pair<String, String>>) -> Unit, setShared: (List<SightingStore.Shared>) -> Unit,
) {
    // The owned and shared lists are published before the search runs, so they can show while
    // sightings are still being searched.
    setOwned(store.ownedDevices())
    setShared(store.sharedDevices())
    // The search is given a single index, LocalSightingIndex, built over the same store.
    setResults(FindMy.search(ctx, store, listOf(LocalSightingIndex(store))))
}

/**
 * Shows the hardware key and any imported grant, and offers export, import, self-test and forget
 * actions. Each action reports through setStatus, then calls onChanged.
 */
@Composable
private fun HardwareGrantCard(onChanged: () -> Unit, setStatus: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after every action. It re-keys the three remember blocks below, so HwKeys state is
    // read again.
    var tick by remember { mutableIntStateOf(0) }
    val labelSmall = MaterialTheme.typography.labelSmall
    // Any failure to read the info counts as no key, and the card shows "not created yet".
    val info = remember(tick) { runCatching { HwKeys.info() }.getOrNull() }
    val grant = remember(tick) { HwKeys.grant(context) }
    val granted = remember(tick) { HwKeys.granted(context) }

    // Runs an action off the UI thread, reports its result and refreshes the card.
    fun run(label: String, f: () -> String): Job = scope.launch {
        // The action's string is produced on the IO dispatcher, and setStatus runs back on the
        // composition's scope.
        setStatus(withContext(Dispatchers.IO) {
            // Catches every Throwable, so a failed action still reports a status line. A failure
            // with no message shows the label and the class name, for example "import failed: "
            // followed by the exception's simple class name.
            try {
                f()
            } catch (e: Throwable) {
                "$label failed: ${e.message ?: e.javaClass.simpleName}"
            }
        })
        // Runs after both success and failure, so the card and the screen always re-read state
        // after an action.
        tick += 1
        onChanged()
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Hardware grant", fontWeight = FontWeight.SemiBold)
        Text(
            "Your hide key stays on your wallet host. It grants this phone's hardware key; device seeds are imported into the phone's secure hardware and never leave it.",
            color = HoneTextDim,
            style = labelSmall,
        )
        Text(
            if (info == null) "hardware key: not created yet"
            else "hardware key ${info.hwKey.take(12)}… in ${info.securityLevel}",
            color = HoneTextDim,
            style = labelSmall,
        )
        // grant is read through optString and optBoolean, so a missing owner shows as an empty
        // name. A truthy dry_run adds the TEST marker.
        Text(
            if (grant == null) "no grant imported"
            else "grant from @${grant.optString("owner")}: ${granted.size} device(s)" +
                (if (grant.optBoolean("dry_run")) " · TEST grant" else ""),
            color = if (grant == null) HoneTextFaint else HoneGreen,
            style = labelSmall,
        )
        Row {
            TextButton(onClick = {
                run("export") {
                    "hardware key exported: " + HwKeys.export(context, FindMy.account(context)).path
                }
            }) { Text("Export") }
            TextButton(onClick = {
                run("import") {
                    // The import's status string is kept and returned only after the engine's
                    // identity has been reloaded.
                    val s = HwKeys.importBundle(context)
                    SightingsEngine.reloadIdentity()
                    s
                }
            }) { Text("Import") }
        }
        if (grant != null) {
            Row {
                // Self-test is offered only when the grant carries a "selftest" field.
                if (grant.has("selftest")) {
                    TextButton(onClick = {
                        run("self-test") {
                            // The first two parts of the triple are shown as a "matched/total" lid
                            // pair. A non-null third part counts as a decrypted test sighting.
                            val triple = HwKeys.selfTest(context)
                            "self-test: lids ${triple.first}/${triple.second} match · test sighting " +
                                (if (triple.third != null) "decrypted" else "NOT decrypted")
                        }
                    }) { Text("Self-test") }
                }
                TextButton(onClick = {
                    run("forget") {
                        // Forgets the grant and then reloads the engine's identity, matching the
                        // import path.
                        HwKeys.forgetGrant(context)
                        SightingsEngine.reloadIdentity()
                        "grant removed from this phone"
                    }
                }) { Text("Forget grant") }
            }
        }
    }
}
