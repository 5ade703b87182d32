package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import network.hone.app.birds.Places
import network.hone.app.home.HomeState
import network.hone.app.ui.theme.honeSurface
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

/**
 * Low-key disclosure that the detector has pinned down "home". Kept private, shared only as a
 * rough area that never reveals the house. Shown as a dialog while a notice is pending.
 */
@Composable
fun HomeNotice(onChange: () -> Unit) {
    val ctx = LocalContext.current
    var show by remember { mutableStateOf(false) }
    var place by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the loop starts once and stops when this leaves composition.
    LaunchedEffect(Unit) {
        while (true) { // re-checked every 30 s so it shows once home resolves
            // Skipped while the dialog is open, so a later pass cannot swap the place name under
            // the user or re-read the pending flag.
            if (!show && HomeState.noticePending(ctx)) {
                // The lookup runs off the main thread. A missing home gives a null place, and a
                // failed lookup is swallowed by runCatching.
                place = withContext(Dispatchers.IO) {
                    val h = HomeState.home(ctx) ?: return@withContext null
                    runCatching { Places.nearestName(ctx, h.first, h.second) }.getOrNull()
                }
                // The dialog still opens when place is null; the text then relies on the night
                // count alone.
                show = true
            }
            delay(30_000)
        }
    }
    if (!show) return
    val nights = HomeState.nights(ctx)
    AlertDialog(
        onDismissRequest = { /* only closed through the buttons below */ },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { HomeState.decline(ctx); show = false }, content = {
                    Text("That's not my home", color = honeText)
                })
                // Only this button calls onChange. It also marks the notice seen, so the dialog
                // does not come back.
                TextButton(onClick = { HomeState.noticeSeen(ctx); show = false; onChange() },
                    content = {
                        Text("Tweak it", color = honeTextDim)
                    })
                TextButton(onClick = { HomeState.noticeSeen(ctx); show = false }, modifier = Modifier, content = {
                    Text("Got it", color = honeText)
                })
            }
        },
        title = { Text("Your home area", color = honeText) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "We think this is home. It's kept private and never shared.",
                    color = honeText,
                )
                // With place "Ash Vale" and 12 nights this gives "Near Ash Vale, based on 12
                // nights here". With no place it becomes "Based on 12 nights here", capitalised.
                val basis = listOfNotNull(
                    place?.let { "Near $it" },
                    if (nights > 0) "based on $nights nights here" else null,
                )
                    .joinToString(", ")
                    .replaceFirstChar { c -> c.uppercase() }
                // With no place and zero nights both parts drop out, and the line is left out.
                if (basis.isNotEmpty()) {
                    Text("$basis.", color = honeTextDim)
                }
                Text(
                    "Near home, what this phone shares only shows a rough area of about " +
                        "5 km², never the house.",
                    color = honeTextFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        containerColor = honeSurface,
    )
}
