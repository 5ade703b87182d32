/*
 * Shows the bird cards screen: a title row with a back button, a panel handed the chain gate
 * state, and a count of distinct bird kinds caught on this phone. A single effect on first
 * composition does both reads on the IO dispatcher. It asks HoneChain for the gate and counts
 * distinct catch names from Catches, then writes each result into remembered state, which
 * recomposes the screen. Until that finishes, the gate stays Unknown and the count shows an
 * ellipsis.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.birds.Catches
import network.hone.app.data.HoneChain
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextFaint

@Composable
fun CardsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var gate by remember { mutableStateOf(ChainGate.Unknown) }
    // The local half: how many kinds this phone has caught.
    var localKinds by remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so it runs once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // The nullable answer maps one to one onto the enum, so a gate that cannot be read
            // lands on Unknown, the same as the starting value.
            gate = when (HoneChain.birdCardsOn()) {
                true -> ChainGate.Live
                false -> ChainGate.Off
                null -> ChainGate.Unknown
            }
            // Counts kinds, not catches: names Robin, Robin, Wren give 2. Any exception while
            // reading yields null.
            localKinds = runCatching { Catches.all(ctx).map { it.name }.distinct().size }.getOrNull()
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HoneTitle("Bird cards", Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("back") }
        }
        ComingSoon(
            "Claim, send and keep cards",
            "A card is made for a bird that was found first, or named, with proof (a voiceprint, a second " +
                "listener or a photo). Claim it to your wallet, send it to someone, and every card keeps its " +
                "story. \"Found by\" never changes.",
            gate,
        )
        // Only a Live gate shows this note; Off and Unknown hide it.
        if (gate == ChainGate.Live) {
            Dim("Claiming and sending from the phone arrive in a coming app update.")
        }
        HoneBox {
            Text("Your birds so far", color = honeText, fontWeight = FontWeight.Bold)
            // Reads the state once so every branch below sees the same value.
            val kinds = localKinds
            Dim(
                when {
                    // Null covers both a read still running and one that failed, so a failed read
                    // leaves the ellipsis showing.
                    kinds == null -> "…"
                    kinds == 0 -> "No catches on this phone yet. Catch birds in Listen."
                    else -> "$kinds ${if (kinds == 1) "kind" else "kinds"} caught on this phone. Firsts and named birds can become cards."
                }
            )
        }
        Dim("Cards are earned, never sold.", color = honeTextFaint)
        Tech("BIRD_CARD_CLAIM · BIRD_CARD_SEND · /api/bird/:bird_id · /api/bird/card/:card")
    }
}
