/*
 * Runs one bird encounter. SoundSensing's live focus calls are narrowed to recent, confident ones.
 * A species is chosen, its prior is loaded and a Catches score is computed from them. Opening the
 * screen starts sensing with focus that never expires, and leaving it clears focus. The finish
 * lambda ends the encounter at most once. A catch or replay ends it first; otherwise disposal logs
 * "abandoned". The prior reloads whenever the species changes. Each new call list or prior re-runs
 * the replay and catch checks.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.R
import network.hone.app.birds.Birds
import network.hone.app.birds.Catches
import network.hone.app.sound.SoundSensing
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeSurfaceHi
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint

/**
 * A catch: sound sensing listens in focus while the screen is open; each live call of the target
 * (any species when [targetSlug] is null: the one called most) at [Catches.CALL_FLOOR] or more
 * within the last [Catches.WINDOW_MS] adds evidence against the species' prior. Caught once
 * [Catches.score] says so, unless the calls look replayed; every encounter's outcome goes to the
 * encounter log.
 */
@Composable
fun EncounterScreen(targetSlug: String?, onLog: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered so the window start below stays fixed to the moment this screen first opened.
    val startedAt = remember { System.currentTimeMillis() }
    val live by SoundSensing.live.collectAsState()
    var outcome by remember { mutableStateOf<String?>(null) }
    var prior by remember { mutableStateOf<Catches.Prior?>(null) }

    // Taking the later of the open time and the window start drops calls heard before the screen
    // opened, even when they fall inside the window.
    val since = maxOf(startedAt, System.currentTimeMillis() - Catches.WINDOW_MS)
    val heard = live.focus.filter { it.atMs >= since && it.conf >= Catches.CALL_FLOOR }
    // With no target, the name with the most qualifying calls wins. On a tie, maxByOrNull keeps
    // the first group, which is the name heard earliest. With no calls, species is null.
    val species = targetSlug ?: heard.groupBy { it.name }.maxByOrNull { it.value.size }?.key
    val calls = heard.filter { it.name == species }
    // Null until the prior for this species has loaded, which also keeps the effect below from
    // acting.
    val score = prior?.let { Catches.score(calls, it) }

    // Ends the encounter once, logging what was heard up to now.
    val finish by rememberUpdatedState { o: String ->
        if (outcome == null) {
            outcome = o
            // Reads heard, score and prior through rememberUpdatedState. The dispose-time call
            // therefore logs the latest composition's values, not those from when the effect
            // started.
            Catches.logOutcome(ctx, startedAt, targetSlug, species, o, heard.size, score, prior, calls.map { it.conf })
        }
    }

    // Focus keeps the microphone on while the encounter is open and fills live.focus with its calls.
    DisposableEffect(Unit) {
        SoundSensing.start(ctx)
        SoundSensing.setFocusUntilMs(Long.MAX_VALUE)
        // Focus is reset before logging. If a catch or replay already set outcome,
        // finish("abandoned") does nothing.
        onDispose { SoundSensing.setFocusUntilMs(0); finish("abandoned") }
    }
    LaunchedEffect(species) {
        if (species != null) prior = withContext(Dispatchers.IO) { Catches.prior(ctx, species) }
    }
    // The replay check runs before the catch check, so replayed calls are never recorded as a
    // catch.
    LaunchedEffect(calls, prior) {
        val s = score ?: return@LaunchedEffect
        if (outcome != null || species == null) return@LaunchedEffect
        if (Catches.looksReplayed(calls)) finish("replayed")
        else if (s.caught) {
            // The catch is recorded before finish sets outcome, so the log entry follows the
            // record.
            Catches.record(ctx, species, s.p.toFloat(), Birds.unlikelyHere(ctx, species))
            finish("caught")
        }
    }

    OrnPage {
        val name = species?.let { Birds.english(ctx, it) ?: it } ?: "Any bird"
        Text(name, style = MaterialTheme.typography.headlineSmall)
        Text(
            when (outcome) {
                // While listening, shows the matching call count against Catches.MIN_CALLS;
                // otherwise shows the sensing status text.
                null -> if (live.listening) "Listening… ${calls.size} of ${Catches.MIN_CALLS} calls" else live.status
                "caught" -> "Caught!"
                else -> "Those calls sound like one recording played back."
            },
            color = if (outcome == "caught") honeGreen else honeTextDim,
        )
        // Full once caught; before the prior loads, score is null and the bar stays empty.
        LinearProgressIndicator(
            progress = { if (outcome == "caught") 1f else score?.fill ?: 0f },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = honeGreen, trackColor = honeSurfaceHi,
        )
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (outcome == "caught") PrimaryButton("Log it", onClick = onLog)
            LineButton(if (outcome == null) "Stop" else "Close", onClick = onClose)
        }
        Text(stringResource(R.string.orn_enc_live_only), color = honeTextFaint, style = MaterialTheme.typography.labelSmall)
    }
}
