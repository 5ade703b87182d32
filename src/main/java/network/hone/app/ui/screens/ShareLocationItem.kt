/*
 * Renders one list item for sharing a device's location: chips choose "This phone" or an owned
 * device, a field takes the grantee key, and Share or Revoke buttons act on both. The item holds
 * no state of its own. Device choice, grantee and status live in MutableState values passed in, so
 * the buttons read whatever those hold at click time. Both actions resolve the chip name to a
 * public key through devicePubFor, run in the given coroutine scope, sign through signer and write
 * a result text into status.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.hone.app.sightings.FindMy
import network.hone.app.ui.theme.honeTextFaint

// "Share a device's location" item of the FindMyScreen list: pick a device,
// enter a grantee and share or revoke that device's location with them.
class ShareLocationItem(
    private val line: TextStyle,
    private val owned: MutableState<List<Pair<String, String>>>,
    private val shareDev: MutableState<String>,
    private val grantee: MutableState<String>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val myPub: String,
    private val status: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Text("Share a device's location", fontWeight = FontWeight.SemiBold)
        Row {
            // The chip label is also the lookup key: devicePubFor matches "This phone" and owned
            // names by string equality, so they must stay identical. With duplicate names, both
            // chips show as selected and the first matching pair in owned wins.
            val names = listOf("This phone") + owned.value.map { it.first }
            names.forEach { n ->
                FilterChip(
                    selected = shareDev.value == n,
                    onClick = { shareDev.value = n },
                    label = { Text(n) },
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
        }
        // Trimming on each change keeps stray spaces out of the stored key. A field of only spaces
        // becomes empty, which keeps both buttons disabled.
        OutlinedTextField(
            value = grantee.value,
            onValueChange = { grantee.value = it.trim() },
            label = { Text("grantee pubkey (npub or hex)") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        Row {
            // Share reports an unresolvable device as "no key for <name>" through shareLocation,
            // without calling FindMy.
            TextButton(
                enabled = grantee.value.isNotBlank(),
                onClick = { scope.launch { shareLocation(ctx, shareDev, myPub, owned, grantee, status) } }
            ) { Text("Share", fontWeight = FontWeight.SemiBold) }
            TextButton(
                enabled = grantee.value.isNotBlank(),
                onClick = {
                    scope.launch {
                        // Any exception inside, including error("unknown device") below, becomes
                        // the status text. A throwable with no message shows "error".
                        status.value = runCatching {
                            val devPub = devicePubFor(myPub, owned, shareDev.value) ?: error("unknown device")
                            val slug = shareDev.value
                            val who = grantee.value
                            // Revoking submits an empty memory under the grant's key name
                            val result = FindMy.submitMemory(
                                ctx,
                                FindMy.grantKeyName(grantee.value, devPub),
                                null,
                                signer(ctx, "Revoke location share")
                            )
                            "revoke $slug -> $who: $result"
                        }.getOrElse { it.message ?: "error" }
                    }
                }
            ) { Text("Revoke", fontWeight = FontWeight.SemiBold) }
        }
        Text("Revoking deletes the grant; month keys already received stay valid until those months end.", color = honeTextFaint, style = line)
    }
}

/** The public key a share targets: this phone's, or an owned device's by its name. */
internal fun devicePubFor(myPub: String, owned: MutableState<List<Pair<String, String>>>, device: String): String? =
    if (device == "This phone") myPub else owned.value.firstOrNull { it.first == device }?.second

/** Shares the chosen device's location with the grantee; the outcome goes to [status]. */
internal suspend fun shareLocation(
    ctx: Context, shareDev: MutableState<String>, myPub: String, owned: MutableState<List<Pair<String, String>>>,
    grantee: MutableState<String>, status: MutableState<String>,
) {
    val pub = devicePubFor(myPub, owned, shareDev.value)
    // For example, with shareDev set to "This phone" the grant names myPub as the device key.
    // Status then holds whatever text FindMy.share returns.
    status.value = if (pub == null) "no key for ${shareDev.value}"
        else FindMy.share(ctx, grantee.value, pub, signer(ctx, "Share location with ${grantee.value}"))
}
