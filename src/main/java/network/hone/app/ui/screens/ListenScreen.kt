/*
 * Builds the Listen page from three live sources: recent microphone detections from
 * SoundSensing.live, per-station counters from Stations.live, and the saved station list from
 * StationStore. The local flag adding swaps the whole page for the add-camera flow. The counter
 * version keys the remembered station list, so each add or remove rereads the store. Removing the
 * last station also stops StationService.
 */
package network.hone.app.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import network.hone.app.R
import network.hone.app.account.AccountStore
import network.hone.app.birds.Birds
import network.hone.app.sound.SoundSensing
import network.hone.app.station.StationService
import network.hone.app.station.StationStore
import network.hone.app.station.Stations
import network.hone.app.ui.theme.ornChorus
import network.hone.app.ui.theme.ornTwig
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint
import network.hone.app.ui.theme.honeGreen

/**
 * Listen: what the microphone hears right now, the added camera stations
 * with their status, and a way to add another station.
 */
@Composable
fun ListenScreen() {
    val context = LocalContext.current
    // While true, the page shows only the add-camera flow.
    var adding by remember { mutableStateOf(false) }
    // Bumped after every add or remove, so the remember below reloads the station list.
    var version by remember { mutableIntStateOf(0) }
    // Returning early skips everything below. The completion callback both leaves the flow and
    // bumps version, so a newly added station appears.
    if (adding) { Page { AddCameraFlow { adding = false; version++ } }; return }

    val live by Stations.live.collectAsStateWithLifecycle()
    // The store is read only when version changes. Without the bump, a removed station would stay
    // on screen.
    val list = remember(version) { StationStore.list(context) }
    // Not remembered, so this is rechecked on every recomposition.
    val conditionsOk = StationService.conditionsMet(context)

    Page {
        Title(stringResource(R.string.st_title))

        // Hearing right now.
        val sound by SoundSensing.live.collectAsStateWithLifecycle()
        val nowMs = System.currentTimeMillis()
        // Keeps detections under 6 minutes old (360,000 ms). A detection from 7 minutes ago
        // (420,000 ms) is dropped. distinctBy keeps the first entry per name in the order of
        // sound.recent, and at most three names remain.
        val hearingNow = sound.recent.filter { nowMs - it.atMs < 6 * 60_000 }
            .distinctBy { it.name }.take(3)
        // The border switches to the chorus color only while something is being heard.
        Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
                .border(1.dp, if (hearingNow.isNotEmpty()) ornChorus else ornTwig, RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A current detection wins. Otherwise the label shows whether sensing is on.
            Text(
                if (hearingNow.isNotEmpty()) "SINGING NOW"
                else if (sound.enabled) "LISTENING" else "NOT LISTENING",
                style = MaterialTheme.typography.labelMedium,
                color = if (hearingNow.isNotEmpty()) ornChorus else honeTextDim,
            )
            // The hint is shown only when nothing was heard, and it depends on whether sensing is
            // on.
            if (hearingNow.isEmpty()) {
                Text(
                    if (sound.enabled) "Quiet for now. Birds show up here the moment they sing."
                    else "Turn on Sound sensing in Settings to start.",
                    style = MaterialTheme.typography.bodyMedium, color = honeTextDim,
                )
            }
            hearingNow.forEach { d ->
                Text(Birds.english(context, d.name) ?: d.name, style = MaterialTheme.typography.titleLarge)
                // conf is scaled to a percentage, e.g. 0.83 becomes 83.0. The time reads relative
                // to nowMs at minute resolution.
                Text(
                    "${confidenceWord(d.conf * 100.0, Birds.unlikelyHere(context, d.name))} · " +
                        DateUtils.getRelativeTimeSpanString(d.atMs, nowMs, DateUtils.MINUTE_IN_MILLIS),
                    style = MaterialTheme.typography.labelSmall, color = honeTextDim,
                )
            }
        }

        // Shown only for accounts that are signed in but not yet verified.
        if (AccountStore.signedIn(context) && !AccountStore.verified(context)) {
            Text(
                stringResource(R.string.ob_verify_reminder),
                style = MaterialTheme.typography.labelSmall, color = honeTextFaint,
            )
        }

        list.forEach { st ->
            val s = live[st.id]
            Column(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(st.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Any tier other than A or B, including an unexpected value, shows the tier C
                // text.
                Text(
                    when (st.tier) {
                        "A" -> stringResource(R.string.fr_tier_a)
                        "B" -> stringResource(R.string.fr_tier_b)
                        else -> stringResource(R.string.fr_tier_c)
                    },
                    style = MaterialTheme.typography.bodyMedium, color = honeTextDim,
                )
                // A station without live data yet counts as reachable.
                val reachable = s?.reachable != false
                Text(
                    when {
                        // Paused takes priority, so a station that is unreachable while conditions
                        // are unmet still reads as paused.
                        !conditionsOk -> stringResource(R.string.st_paused)
                        s?.reachable == false -> stringResource(R.string.st_unreachable)
                        else -> stringResource(R.string.st_running)
                    },
                    style = MaterialTheme.typography.labelLarge,
                    color = if (!conditionsOk || !reachable) honeTextFaint else honeGreen,
                )
                Text(
                    stringResource(R.string.st_stats, (s?.birds ?: 0L).toInt(), (s?.speechDropped ?: 0L).toInt()) +
                        " · " + stringResource(R.string.st_checked, (s?.frames ?: 0L).toInt()),
                    style = MaterialTheme.typography.labelSmall, color = honeTextFaint,
                )
                TextButton(onClick = {
                    StationStore.remove(context, st.id); version++
                    if (StationStore.list(context).isEmpty()) StationService.stop(context)
                }) { Text(stringResource(R.string.ob_hp_skip)) }
            }
        }

        // Your own microphone.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.st_mic), Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                if (SoundSensing.isEnabled(context)) stringResource(R.string.st_running) else "",
                style = MaterialTheme.typography.labelLarge, color = honeGreen,
            )
        }
        SoundCard()

        // Setting the flag makes the next composition take the early return above.
        BigButton(stringResource(R.string.st_add)) { adding = true }
        DisclaimerCard()
    }
}
