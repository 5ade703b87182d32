/*
 * Shows nearby spots, the detail page where a spot can be challenged, rows for spending energy and
 * a dawn event card. SpotsScreen holds the screen state: the spot list, the energy count, the open
 * spot and a refresh tick. A LaunchedEffect keyed on the tick reloads on the IO dispatcher.
 * Choosing a spot replaces the whole list with SpotDetail through an early return. A challenge
 * started from the detail bumps the tick, which reloads the data. EnergySpends keeps its own state
 * for nearby birds and a status message, and hands those state holders to coroutine helpers that
 * write the results back.
 */
package network.hone.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.R
import network.hone.app.birds.Birds
import network.hone.app.birds.BirdsSync
import network.hone.app.birds.Energy
import network.hone.app.birds.Places
import network.hone.app.birds.Spots
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.theme.OrnBough
import network.hone.app.ui.theme.OrnCanopy
import network.hone.app.ui.theme.OrnChorus
import network.hone.app.ui.theme.OrnGold
import network.hone.app.ui.theme.OrnInk
import network.hone.app.ui.theme.OrnInkDim
import network.hone.app.ui.theme.OrnInkFaint
import network.hone.app.ui.theme.OrnNight
import network.hone.app.ui.theme.OrnTwig
import network.hone.app.ui.theme.HoneMono
import java.time.LocalTime

/**
 * The list of nearby spots with their keepers; tapping one opens its detail,
 * where a spot can be challenged.
 */
@Composable
fun SpotsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is kept as a State object rather than only a delegated value, so the refresh helper
    // on the IO thread can write into it. After loading, a null value shows the offline message.
    // Before the first load, null is just the starting value.
    val spotsState = remember { mutableStateOf<List<Spots.Spot>?>(null) }
    val spots by spotsState
    // Separates "not loaded yet" from a null list. It is set once and never cleared, so later
    // reloads keep the previous list on screen instead of the loading text.
    var loaded by remember { mutableStateOf(false) }
    val energyState = remember { mutableIntStateOf(0) }
    val energy by energyState
    var open by remember { mutableStateOf<Spots.Spot?>(null) }
    // Each increment gives the LaunchedEffect a new key. That cancels any load still running and
    // starts a new one.
    val refreshState = remember { mutableIntStateOf(0) }
    val refresh by refreshState
    // Runs once with tick 0 on the first composition, then again for every new tick value.
    // `loaded` is set only after the IO work returns.
    LaunchedEffect(refresh) {
        withContext(Dispatchers.IO) { spotsScreenRefresh(ctx, spotsState, energyState) }
        loaded = true
    }
    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val current = open
    if (current != null) {
        // Composed only while a detail is open, so the system back gesture closes the detail
        // rather than leaving the screen through onBack.
        BackHandler { open = null }
        // The challenge runs in this screen's scope and captures `current`, so it is not tied to
        // SpotDetail's composition.
        SpotDetail(
            spot = current,
            energy = energy,
            onChallenged = {
                // The tick is bumped only after the challenge call returns, so the reload sees its result.
                scope.launch { challengeAndRefresh(ctx, current, refreshState) }
            },
            onBack = { open = null },
        )
        // Returning here keeps the list out of composition while a detail is shown.
        return
    }
    OrnPage {
        // Header: back, title and energy.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Text(
                stringResource(R.string.orn_spots),
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(R.string.orn_energy, energy),
                fontFamily = HoneMono,
                style = MaterialTheme.typography.labelLarge,
                color = OrnChorus,
            )
        }
        Text(
            stringResource(R.string.orn_spot_rule),
            color = OrnInkDim,
            style = MaterialTheme.typography.bodySmall,
        )
        // Local copy so the null check below smart-casts `list` for isEmpty and forEach.
        val list = spots
        // Branch order matters: loading is checked before null, so the offline text only appears
        // after a finished load.
        when {
            !loaded -> Text(stringResource(R.string.bd_around_loading), color = OrnInkFaint)
            list == null -> Text(stringResource(R.string.orn_spots_offline), color = OrnInkFaint)
            list.isEmpty() -> Text(stringResource(R.string.orn_spots_empty), color = OrnInkFaint)
            else -> list.forEach { spot ->
                SpotRow(spot) { open = spot }
            }
        }
        Text(
            stringResource(R.string.orn_event_private),
            color = OrnInkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun SpotRow(spot: Spots.Spot, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // The place lookup is remembered per cell and repeats only when the cell changes. A null name
    // becomes an empty string in the text.
    val place = remember(spot.cell) {
        Places.nearestName(ctx, spot.lat, spot.lon).orEmpty()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(OrnCanopy, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.orn_spot_near, place), style = MaterialTheme.typography.titleMedium)
        // Precedence: your own spot first, then zero keeper mornings, which means no keeper even
        // if a name is present. Otherwise the keeper name is shown, or the generic listener label
        // when the name is null.
        val keeper = when {
            spot.keeperIsMe -> stringResource(R.string.orn_spot_you_keep)
            spot.keeperMornings == 0 -> stringResource(R.string.orn_spot_no_keeper)
            else -> stringResource(
                R.string.orn_spot_keeper,
                spot.keeper ?: stringResource(R.string.orn_spot_a_listener),
            )
        }
        Text(
            keeper,
            color = if (spot.keeperIsMe) OrnGold else OrnInk,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            stringResource(R.string.orn_spot_kinds_here, spot.kinds, spot.listeners),
            color = OrnInkDim,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun SpotDetail(
    spot: Spots.Spot,
    energy: Int,
    onChallenged: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val place = remember(spot.cell) {
        Places.nearestName(ctx, spot.lat, spot.lon).orEmpty()
    }
    // Starts at Mine(0, 0), so both bars show zero until the IO read finishes. The read restarts
    // if the cell changes.
    val mine by produceState(initialValue = Spots.Mine(0, 0), spot.cell) {
        value = withContext(Dispatchers.IO) { spotDetailMine(ctx, spot) }
    }
    // Read on every recomposition, not remembered. It is a millisecond timestamp compared against
    // the current clock below.
    val until = Spots.challengeEnds(ctx, spot.cell)
    // Whole days left plus one. For example, 36 hours left gives 129,600,000 / 86,400,000 = 1,
    // plus 1 = 2. It is shown only while `until` is in the future.
    val left = ((until - System.currentTimeMillis()) / 86_400_000L + 1).toInt()
    // Computed once per cell. It needs a last fix, accuracy of 50 m or better, and the fix's
    // level-9 cell equal to the spot's cell. Moving while the same detail stays open does not
    // update it.
    val here = remember(spot.cell) {
        val loc = SightingsEngine.lastFix()
        loc != null && loc.accuracy <= 50f &&
            Cells.cell(loc.latitude, loc.longitude, 9) == spot.cell
    }
    OrnPage {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Spacer(Modifier.weight(1f))
        }
        Text(
            stringResource(R.string.orn_spot_kicker),
            color = OrnGold,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            stringResource(R.string.orn_spot_near, place),
            style = MaterialTheme.typography.headlineMedium,
        )
        val keeper = when {
            spot.keeperIsMe -> stringResource(R.string.orn_spot_you_keep)
            spot.keeperMornings == 0 -> stringResource(R.string.orn_spot_no_keeper)
            else -> stringResource(
                R.string.orn_spot_keeper,
                spot.keeper ?: stringResource(R.string.orn_spot_a_listener),
            )
        }
        Text(keeper, color = OrnGold, style = MaterialTheme.typography.titleMedium)
        if (spot.keeperMornings > 0) {
            Text(
                stringResource(R.string.orn_spot_mornings, spot.keeperMornings, spot.keeperKinds),
                color = OrnInkDim,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Your own progress at this spot.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(OrnCanopy, RoundedCornerShape(18.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.orn_spot_you), style = MaterialTheme.typography.titleMedium)
            // The target is at least 1, which keeps Progress from dividing by zero. A spot with
            // zero keeper mornings shows "n / 1".
            Progress(
                stringResource(R.string.orn_spot_mornings_label), mine.mornings, maxOf(spot.keeperMornings, 1),
            )
            Progress(
                stringResource(R.string.orn_spot_kinds_label), mine.kinds, maxOf(spot.kinds, 1),
            )
        }
        when {
            // Branch order sets precedence: own spot, then a running challenge, then energy, then
            // location. Only the last branch enables the button.
            spot.keeperIsMe -> { /* nothing to do at your own spot */ }
            // A future end time means a challenge is already running; the days-left figure from
            // above is shown.
            until > System.currentTimeMillis() -> Text(
                stringResource(R.string.orn_spot_challenging, left),
                color = OrnChorus,
                style = MaterialTheme.typography.titleMedium,
            )
            // Challenging needs 20 energy.
            energy < 20 ->
                Text(stringResource(R.string.orn_spot_need_energy), color = OrnInkDim)
            // You can only challenge where you actually are.
            !here -> {
                Text(
                    stringResource(R.string.orn_spot_need_here),
                    color = OrnInkDim,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button still appears, disabled and with an empty handler, beside the reason
                // it cannot be used.
                PrimaryButton(
                    stringResource(R.string.orn_spot_challenge),
                    enabled = false,
                ) {}
            }
            else -> PrimaryButton(
                stringResource(R.string.orn_spot_challenge),
                onClick = onChallenged,
            )
        }
        Text(
            stringResource(R.string.orn_enc_live_only),
            color = OrnInkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            stringResource(R.string.orn_spot_privacy),
            color = OrnInkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun Progress(label: String, value: Int, target: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                label,
                color = OrnInkDim,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            Text(
                "$value / $target",
                fontFamily = HoneMono,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The ratio is clamped, so progress beyond the target fills the bar. For example, 3 / 2 =
        // 1.5 becomes 1.
        LinearProgressIndicator(
            progress = { (value.toFloat() / target).coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = OrnChorus,
            trackColor = OrnTwig,
        )
    }
}

/**
 * Energy spends: focus mode for 10 energy and the birds around you for 5.
 */
@Composable
fun EnergySpends(energy: Int, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are passed as State objects to the refresh helper, which fills them in from its
    // coroutine.
    val around = remember { mutableStateOf(emptyList<BirdsSync.Around>()) }
    val aroundMsg = remember { mutableStateOf("") }
    // Read on each composition. Focus counts as active only while this end time is still in the
    // future.
    val focusUntil = Energy.focusUntil(ctx)
    val focusNow = System.currentTimeMillis() < focusUntil
    // Resolved here because stringResource needs composition. The helper gets a plain string it
    // can use inside the coroutine.
    val offline = stringResource(R.string.orn_nearby_offline)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while focus is running or when energy is below 10.
        SpendRow(
            title = stringResource(R.string.orn_focus_title),
            body = if (focusNow) {
                // Whole minutes left plus one. For example, 90 seconds left gives 1 + 1 = 2.
                val left = ((focusUntil - System.currentTimeMillis()) / 60_000).toInt()
                stringResource(R.string.orn_focus_on, left + 1)
            } else {
                stringResource(R.string.orn_focus_body)
            },
            cost = 10,
            enabled = !focusNow && energy >= 10,
            onClick = {
                scope.launch { energySpendsFocus(ctx, onChanged) }
            },
        )
        SpendRow(
            title = stringResource(R.string.orn_nearby_title),
            body = stringResource(R.string.orn_nearby_body),
            cost = 5,
            // An empty read is not charged, so the button stays enabled until birds are found.
            enabled = around.value.isEmpty() && energy >= 5,
            onClick = { scope.launch { energySpendsRefresh(offline, onChanged, ctx, aroundMsg, around) } },
        )
        // The message line is composed only when the helper has stored a non-empty text.
        aroundMsg.value.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = OrnInkFaint, style = MaterialTheme.typography.labelSmall)
        }
        // Each bird shows its English name when Birds.english returns one, otherwise its Latin
        // name, followed by its status.
        around.value.forEach { n ->
            val name = Birds.english(ctx, n.latin) ?: n.latin
            Text("• $name · ${n.status}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun SpendRow(
    title: String,
    body: String,
    cost: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(OrnBough, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(body, color = OrnInkDim, style = MaterialTheme.typography.labelSmall)
        }
        // The button label is the cost itself. The colours come from the theme's chorus and night
        // values.
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = OrnChorus, contentColor = OrnNight,
            ),
        ) { Text("$cost", fontFamily = HoneMono) }
    }
}

/** Dawn chorus event card; live between 05:00 and 07:00 local time. */
@Composable
fun DawnChorusCard() {
    // The hour is read only when the card composes, so the live label does not change by itself
    // while the card stays on screen.
    val hour = LocalTime.now().hour
    // The inclusive range 5..6 covers 05:00 through 06:59.
    val live = hour in 5..6
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(OrnCanopy, RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            stringResource(if (live) R.string.orn_event_live else R.string.orn_event_next),
            color = OrnGold,
            style = MaterialTheme.typography.labelMedium,
        )
        // The "5–7" shown here is a literal, not derived from the range above.
        Text(
            stringResource(R.string.orn_event_dawn, "5–7"),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.orn_event_private),
            color = OrnInkDim,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
