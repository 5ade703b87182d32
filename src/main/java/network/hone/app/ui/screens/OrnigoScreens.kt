/*
 * Shows the map and today screens in Compose. The map screen keeps one MapLibre view for as long
 * as it stays in the composition. It loads pins, town and energy off the main thread, then builds
 * a style with community cell fills, bird pins and the user's position, and turns a tap on a pin
 * into a selection shown in the bottom card. The today screen reloads its stats each time the live
 * sound-sensing state reports a new stored report or a newer detection. It then draws the streak,
 * week, daily goals and an energy balance that subtracts spent energy. Smaller helpers supply the
 * chips, stat tiles, disclaimer card and the lifecycle bridge that keeps the map view in step with
 * its host.
 */
package network.hone.app.ui.screens

import android.graphics.RectF
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.R
import network.hone.app.birds.Energy
import network.hone.app.birds.TodayStats
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import network.hone.app.sound.SoundSensing
import network.hone.app.ui.theme.HoneMono
import network.hone.app.ui.theme.ornBough
import network.hone.app.ui.theme.ornCanopy
import network.hone.app.ui.theme.ornChorus
import network.hone.app.ui.theme.ornGold
import network.hone.app.ui.theme.ornInk
import network.hone.app.ui.theme.ornInkDim
import network.hone.app.ui.theme.ornInkFaint
import network.hone.app.ui.theme.ornNight
import network.hone.app.ui.theme.ornSky
import network.hone.app.ui.theme.ornTwig
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

// The MAP and TODAY screens.

private const val DARK_STYLE = "https://tiles.openfreemap.org/styles/dark"

const val DISCLAIMER =
    "Human conversation is automatically deleted. The listener only keeps a count of " +
    "voices it removed. No audio is ever saved or sent; only a short bird report every 15 minutes."

/**
 * Draws the disclaimer string resource inside a rounded card, with fill, outline and padding all
 * on the same 18dp shape. The caller's modifier comes first in the chain, so any size or padding
 * it adds applies outside the card.
 */
@Composable
fun DisclaimerCard(modifier: Modifier = Modifier) = Text(
    stringResource(R.string.orn_disclaimer),
    modifier = modifier.fillMaxWidth().background(ornCanopy, RoundedCornerShape(18.dp))
        .border(1.dp, ornTwig, RoundedCornerShape(18.dp)).padding(16.dp),
    color = ornInkDim, style = MaterialTheme.typography.bodySmall
)

/** Confidence as a word, never a percentage.
 *  When [unlikelyHere] is set the word is "unlikely here", whatever the score. */
fun confidenceWord(pct: Double, unlikelyHere: Boolean = false): String = when {
    // Checked first, so it wins even for a score of 99.
    unlikelyHere -> "unlikely here"
    // Both thresholds are inclusive. 85 gives "very likely", 84.9 and 70 give "likely", and 69.9
    // gives "possibly". Negative scores and NaN fail both comparisons and also end up as
    // "possibly".
    pct >= 85 -> "very likely"
    pct >= 70 -> "likely"
    else -> "possibly"
}

// ---- MAP -------------------------------------------------------------------

@Composable
fun OrnigoMapScreen(
    onListen: (String?) -> Unit,
    /** Called when the spots chip is tapped. */
    onSpots: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // MapLibre.getInstance runs before the MapView is built, so the library is set up before the
    // first view uses it. remember keeps the same view across recompositions. onCreate gets null
    // because there is no saved state to restore.
    val mapView = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx).apply { onCreate(null) }
    }
    // Drives only the bottom card's text. The map layers are built from the list captured inside
    // the effect below, so later changes to this state do not redraw the pins.
    var spots by remember { mutableStateOf(emptyList<Pin>()) }
    // Set by the map click listener. Null means nothing is picked, and the bottom card then shows
    // the summary of all pins.
    var selected by remember { mutableStateOf<Pin?>(null) }
    // Stays null when buildMapPins finds no place name, and the chip then reads as the generic
    // area label.
    var town by remember { mutableStateOf<String?>(null) }
    // Energy starts at 0 until buildMapPins returns the current value.
    var energy by remember { mutableIntStateOf(0) }

    // The MapView doesn't follow the Android lifecycle by itself —
    // forward ours into it while the screen is shown.
    DisposableEffect(lifecycle) {
        // The view is started and resumed as soon as this effect runs. Later start, resume, pause
        // and stop events from the host reach it through this observer.
        val observer = mapViewLifecycleObserver(mapView)
        lifecycle.addObserver(observer)
        mapView.onStart(); mapView.onResume()
        onDispose {
            // The observer is removed before the teardown calls, so no forwarded event can reach
            // the view after it has been destroyed.
            lifecycle.removeObserver(observer)
            // The view is remembered by this composition only, so leaving it ends the view: it is
            // paused, stopped and destroyed, and coming back builds a new one.
            mapView.onPause(); mapView.onStop(); mapView.onDestroy()
        }
    }

    // Runs once each time the screen enters the composition. Leaving the screen cancels the
    // coroutine, so if that happens before getMapAsync no style is built.
    LaunchedEffect(Unit) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so only pins from the last day are loaded.
        val sinceMs = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // buildMapPins runs on the IO dispatcher. Its three results are unpacked and then assigned
        // together back on the main thread.
        val (loaded, place, energyNow) = withContext(Dispatchers.IO) { buildMapPins(ctx, sinceMs) }
        spots = loaded; town = place; energy = energyNow
        // May be null. In that case no "me" layers are added and the camera centre falls back to a
        // pin or to the default point.
        val fix = SightingsEngine.lastFix()
        // A null result leaves the community collection empty, but its source and fill layer are
        // still added.
        val community = withContext(Dispatchers.IO) { fetchCommunity() }

        // The style and layers are built once the map is ready. They read the captured loaded and
        // fix values, not the spots state.
        mapView.getMapAsync { map ->
            map.uiSettings.isAttributionEnabled = true
            map.uiSettings.isLogoEnabled = false
            // With rotation gestures off, the map stays north-up. The attribution stays visible
            // while the logo is hidden.
            map.uiSettings.isRotateGesturesEnabled = false

            // Sources and layers are added inside the style-loaded callback, because they can only
            // attach to a style that has finished loading.
            map.setStyle(Style.Builder().fromUri(DARK_STYLE)) { st ->
                // Community cells, drawn as a soft fill.
                val others = JSONArray()
                community?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val cellId = arr.getJSONObject(i).getString("cell")
                        // Cells that Cells.boundary cannot resolve are skipped, so one bad id does
                        // not drop the others.
                        val b = Cells.boundary(cellId) ?: continue
                        val ring = JSONArray()
                        // The boundary yields (lat, lng) pairs, but GeoJSON positions are
                        // [longitude, latitude], so each pair is swapped here.
                        for ((lat, lng) in b) ring.put(JSONArray().put(lng).put(lat))
                        // A GeoJSON polygon ring must end on its first position, so a six-vertex
                        // cell is written as seven positions.
                        ring.put(JSONArray().put(b[0].second).put(b[0].first)) // close ring
                        others.put(
                            JSONObject().put("type", "Feature").put("properties", JSONObject())
                                .put(
                                    "geometry",
                                    JSONObject().put("type", "Polygon")
                                        .put("coordinates", JSONArray().put(ring))
                                )
                        )
                    }
                }
                st.addSource(
                    GeoJsonSource(
                        "spots",
                        JSONObject().put("type", "FeatureCollection").put("features", others).toString()
                    )
                )
                // Added before any bird layers, so the soft cell fill is drawn underneath the pins
                // and labels.
                st.addLayer(
                    FillLayer("spots-fill", "spots").withProperties(
                        PropertyFactory.fillColor("#B8F06A"), PropertyFactory.fillOpacity(0.10f),
                        PropertyFactory.fillOutlineColor("#2A3A32")
                    )
                )

                val pins = JSONArray()
                // Property "i" is the pin's index in loaded, which the click listener uses to find
                // the Pin again. "rare" feeds the stroke colour choice in the ring layer.
                loaded.forEachIndexed { i, s ->
                    pins.put(
                        JSONObject().put("type", "Feature")
                            .put("properties", JSONObject().put("i", i).put("name", s.name).put("rare", s.rare))
                            .put("geometry", JSONObject().put("type", "Point")
                                .put("coordinates", JSONArray().put(s.lon).put(s.lat)))
                    )
                }
                st.addSource(
                    GeoJsonSource(
                        "birds",
                        JSONObject().put("type", "FeatureCollection").put("features", pins).toString()
                    )
                )
                // The stroke is gold when a feature's "rare" is true and green otherwise. The dark
                // fill keeps the ring readable over the map.
                st.addLayer(
                    CircleLayer("bird-ring", "birds").withProperties(
                        PropertyFactory.circleRadius(11f),
                        PropertyFactory.circleColor("#141F1A"),
                        PropertyFactory.circleStrokeWidth(3f),
                        PropertyFactory.circleStrokeColor(
                            Expression.switchCase(
                                Expression.get("rare"),
                                Expression.literal("#FFD36B"),
                                Expression.literal("#B8F06A")
                            )
                        )
                    )
                )
                // The label sits 1.6 ems below the ring. Because overlap is off, labels that would
                // collide are hidden while their rings stay visible.
                st.addLayer(
                    SymbolLayer("bird-name", "birds").withProperties(
                        PropertyFactory.textField(Expression.get("name")),
                        PropertyFactory.textSize(12f),
                        PropertyFactory.textColor("#F2F6EE"),
                        PropertyFactory.textHaloColor("#0B1310"),
                        PropertyFactory.textHaloWidth(1.5f),
                        PropertyFactory.textOffset(arrayOf(0f, 1.6f)),
                        PropertyFactory.textAllowOverlap(false)
                    )
                )

                if (fix != null) {
                    // The "me" source is a bare Point geometry rather than a Feature, and it is
                    // added only when a fix exists.
                    st.addSource(
                        GeoJsonSource(
                            "me", JSONObject().put("type", "Point")
                                .put("coordinates", JSONArray().put(fix.longitude).put(fix.latitude)).toString()
                        )
                    )
                    // The halo layer is added before the dot, so the solid dot draws on top of the
                    // faint wider circle.
                    st.addLayer(
                        CircleLayer("me-halo", "me").withProperties(
                            PropertyFactory.circleRadius(16f), PropertyFactory.circleColor("#7CC4FF"),
                            PropertyFactory.circleOpacity(0.18f)
                        )
                    )
                    st.addLayer(
                        CircleLayer("me-dot", "me").withProperties(
                            PropertyFactory.circleRadius(6f), PropertyFactory.circleColor("#7CC4FF"),
                            PropertyFactory.circleStrokeColor("#F2F6EE"), PropertyFactory.circleStrokeWidth(2f)
                        )
                    )
                }

                // The centre is chosen in this order: the user's fix, then the first loaded pin,
                // then a fixed default point.
                val center = when {
                    fix != null -> LatLng(fix.latitude, fix.longitude)
                    loaded.isNotEmpty() -> LatLng(loaded.first().lat, loaded.first().lon)
                    else -> LatLng(13.70, -89.20) // fallback when nothing is known
                }
                // The zoom is 7 only when there is neither a fix nor any pin. Otherwise it is
                // 14.5, close enough to see nearby pins.
                map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        center, if (fix == null && loaded.isEmpty()) 7.0 else 14.5
                    )
                )

                map.addOnMapClickListener { ll ->
                    val pt = map.projection.toScreenLocation(ll)
                    // A half-size of 30 px gives a 60×60 px box around the tap, so a tap that
                    // lands just off a small ring still hits it.
                    val a = 30f
                    val hit = map.queryRenderedFeatures(
                        RectF(pt.x - a, pt.y - a, pt.x + a, pt.y + a), "bird-ring", "bird-name"
                    )
                    // Reads "i" from the first feature hit and maps it back through getOrNull, so
                    // an index out of range gives null. A tap on empty map also gives null and
                    // clears the selection.
                    selected = hit.firstOrNull()?.getNumberProperty("i")?.toInt()?.let { loaded.getOrNull(it) }
                    // Returning true marks the click as handled.
                    true
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered view, so AndroidView hosts the same instance that the
        // lifecycle effect and the map setup work on.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        // Top chrome: where you are, the spots, your energy.
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Chip(town?.let { stringResource(R.string.orn_map_near, it) } ?: stringResource(R.string.orn_map_your_area))
            Spacer(Modifier.weight(1f))
            // The clickable Box wraps the chip because Chip takes no modifier of its own.
            Box(Modifier.clickable(onClick = onSpots)) {
                Chip(stringResource(R.string.orn_spots), color = ornGold)
            }
            Chip(stringResource(R.string.orn_energy, energy), color = ornChorus)
        }

        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            // The state is copied to a local so the null check below can smart-cast it.
            val s = selected
            Column(
                Modifier.fillMaxWidth().background(ornCanopy, RoundedCornerShape(22.dp))
                    .border(1.dp, if (s?.rare == true) ornGold else ornTwig, RoundedCornerShape(22.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (s != null) {
                    Text(
                        stringResource(if (s.rare) R.string.orn_map_rare else R.string.orn_map_nearby),
                        color = if (s.rare) ornGold else ornChorus,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(s.name, style = MaterialTheme.typography.headlineSmall)
                    // The relative span is rounded to whole minutes. For example, a sighting 5
                    // minutes ago reads as a "5 minutes ago" style phrase inside the heard-ago
                    // string.
                    val heard = stringResource(
                        R.string.orn_map_heard_ago,
                        DateUtils.getRelativeTimeSpanString(
                            s.last, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
                        ).toString()
                    )
                    // The count is appended only when n > 1. n = 3 adds the times-today text,
                    // while n = 1 adds nothing.
                    val times = if (s.n > 1) " " + stringResource(R.string.orn_map_times_today, s.n) else ""
                    Text(heard + times, color = ornInkDim, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Counts distinct latin names, not pins. Pins with latin names A, A and B give
                    // 2, which is passed both as the plural quantity and as the format argument.
                    val kinds = spots.map { it.latin }.toSet().size
                    Text(
                        if (spots.isEmpty()) stringResource(R.string.orn_map_empty_title)
                        else pluralStringResource(R.plurals.orn_map_kinds, kinds, kinds),
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        stringResource(
                            if (spots.isEmpty()) R.string.orn_map_empty_body else R.string.orn_map_tap
                        ),
                        color = ornInkDim, style = MaterialTheme.typography.bodySmall
                    )
                }
                // Passes the selected pin's latin name, or null when nothing is selected.
                Button(
                    onClick = { onListen(selected?.latin) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ornChorus, contentColor = ornNight)
                ) { Text(stringResource(R.string.orn_map_listen_live)) }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.orn_map_only_you),
                modifier = Modifier.fillMaxWidth().background(ornNight.copy(alpha = 0.7f), RoundedCornerShape(12.dp)).padding(6.dp),
                color = ornInkDim, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * RoundedCornerShape(50) means a 50 percent corner radius, which gives a full pill shape at any
 * chip width.
 */
@Composable
private fun Chip(text: String, color: Color = ornInk) = Text(
    text,
    color = color,
    style = MaterialTheme.typography.labelLarge,
    modifier = Modifier.background(ornCanopy.copy(alpha = 0.92f), RoundedCornerShape(50))
        .border(1.dp, ornTwig, RoundedCornerShape(50)).padding(horizontal = 14.dp, vertical = 8.dp)
)

// ---- TODAY -----------------------------------------------------------------

@Composable
fun TodayScreen(
    onSettings: () -> Unit,
    onSaveBirds: () -> Unit = {},
    onLink: () -> Unit = {},
    onDevices: () -> Unit = {}
) {
    val ctx = LocalContext.current
    // Reload the stats when a report is stored or a newer detection arrives.
    val live by SoundSensing.live
        .collectAsStateWithLifecycle()
    val reportsStored = live.reportsStored
    // Null when nothing has been detected. Otherwise it is the atMs of the first entry in recent,
    // and a change in it reloads the stats.
    val lastAt = live.recent.firstOrNull()?.atMs
    // Keyed on the stored-report count and the newest detection time. A change in either reruns
    // computeTodayStats off the main thread. Until the first load finishes the value is null.
    val stats by produceState<TodayStats?>(null, reportsStored, lastAt) {
        // Each key change restarts this producer. The stats shown before stay on screen until the
        // new computation finishes.
        value = withContext(Dispatchers.IO) { computeTodayStats(ctx) }
    }
    // The delegated state is copied to a local so the null check below can smart-cast it.
    val s = stats

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.orn_today), modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            TextButton(onClick = onSettings) { Text("⚙︎", color = ornInkDim) }
        }

        SaveYourBirdsCard(onOpen = onSaveBirds)
        FlipperDevicesCard(onDevices, false, "Your devices")

        // Shown only until the first computeTodayStats result arrives.
        if (s == null) {
            Text(stringResource(R.string.orn_counting), color = ornInkFaint)
        } else {
            // Streak + week dots.
            Column(
                Modifier.fillMaxWidth().background(ornCanopy, RoundedCornerShape(22.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(s.streak.toString(), color = ornGold, style = MaterialTheme.typography.displayLarge)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.orn_day_streak), modifier = Modifier.padding(bottom = 8.dp), color = ornInkDim, style = MaterialTheme.typography.titleMedium)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each character is one day. 'y' gets a gold check, 'f' a sky snowflake, 't'
                    // an outlined dot, and any other character an empty dim circle.
                    s.week.forEach { d ->
                        val (bg, fg) = when (d) {
                            'y' -> ornGold to ornNight
                            'f' -> ornSky to ornNight
                            't' -> ornBough to ornInk
                            else -> ornBough to ornInkFaint
                        }
                        // Only 't' days get the 2dp gold ring, which sets that day apart from the
                        // rest of the row.
                        Box(
                            Modifier.size(34.dp).clip(CircleShape).background(bg)
                                .then(if (d == 't') Modifier.border(2.dp, ornGold, CircleShape) else Modifier),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                when (d) { 'y' -> "✓"; 'f' -> "❄"; 't' -> "·"; else -> "" },
                                color = fg, style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
                // The note wording depends on whether a streak freeze is still left this week.
                Text(
                    stringResource(if (s.freezeLeftThisWeek) R.string.orn_streak_note_free else R.string.orn_streak_note_used),
                    color = ornInkDim, style = MaterialTheme.typography.bodySmall
                )
            }

            // Today's numbers.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each tile takes weight 1f, so the three tiles share the row width equally.
                Stat("${s.birdsToday}", stringResource(R.string.orn_kinds_today), Modifier.weight(1f))
                Stat("${s.newForYou}", stringResource(R.string.orn_new_for_you), Modifier.weight(1f))
                Stat("${s.cameBack}", stringResource(R.string.orn_came_back), Modifier.weight(1f))
            }

            Text(stringResource(R.string.orn_daily_goals), style = MaterialTheme.typography.titleLarge)
            s.goals.forEach { g ->
                Column(
                    Modifier.fillMaxWidth().background(ornCanopy, RoundedCornerShape(16.dp))
                        .border(1.dp, if (g.done) ornChorus else ornTwig, RoundedCornerShape(16.dp)).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text((if (g.done) "✓ " else "") + stringResource(g.titleRes), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        Text("+${g.energy}", color = ornChorus, fontFamily = HoneMono, style = MaterialTheme.typography.labelLarge)
                    }
                    // The bar shows progress divided by target. For example, 3 of 5 gives 0.6. The
                    // lambda is read when the bar is drawn.
                    LinearProgressIndicator(
                        progress = { g.progress.toFloat() / g.target },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = ornChorus, trackColor = ornBough
                    )
                    Text(stringResource(R.string.orn_of, g.progress, g.target), color = ornInkDim, fontFamily = HoneMono, style = MaterialTheme.typography.labelSmall)
                }
            }

            // Energy balance: earned minus spent, floored at zero.
            // Recomputed whenever `stats` changes or after a spend.
            var spentTick by remember { mutableIntStateOf(0) }
            // Recomputed when the stats change or when spentTick is bumped after a spend. Earned
            // 40 with 25 spent gives 15, and earned 40 with 55 spent gives -15, which is floored
            // to 0.
            val balance = remember(s, spentTick) {
                (s.energy - Energy.spent(ctx)).coerceAtLeast(0)
            }
            Column(
                Modifier.fillMaxWidth().background(ornCanopy, RoundedCornerShape(22.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.orn_energy_title), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    Text("$balance", color = ornChorus, fontFamily = HoneMono, style = MaterialTheme.typography.headlineMedium)
                }
                Text(stringResource(R.string.orn_energy_body), color = ornInkDim, style = MaterialTheme.typography.bodySmall)
                // EnergySpends gets the floored balance. Its onChanged callback bumps spentTick,
                // so the balance above rereads Energy.spent.
                EnergySpends(energy = balance, onChanged = { spentTick++ })
            }

            // Dawn chorus.
            DawnChorusCard()

            // HONE LINK.
            HoneLink(onLink)

            // Always the last card, and it appears only once stats have loaded.
            DisclaimerCard()
        }
    }
}

/**
 * A tile with the value in the monospace font above a dim label. The caller's modifier, typically
 * a weight, is applied before the background.
 */
@Composable
private fun Stat(value: String, label: String, modifier: Modifier) = Column(
    modifier.background(ornCanopy, RoundedCornerShape(18.dp)).padding(14.dp)
) {
    Text(value, color = ornChorus, fontFamily = HoneMono, style = MaterialTheme.typography.headlineMedium)
    Text(label, color = ornInkDim, style = MaterialTheme.typography.labelSmall)
}

/** Forwards the owner's start, resume, pause and stop into [mapView], which doesn't follow the lifecycle by itself. */
internal fun mapViewLifecycleObserver(mapView: MapView) = LifecycleEventObserver { _, event ->
    when (event) {
        // ON_CREATE and ON_DESTROY are ignored here. The screen itself creates the view in
        // remember and destroys it in onDispose.
        Lifecycle.Event.ON_START -> mapView.onStart()
        Lifecycle.Event.ON_RESUME -> mapView.onResume()
        Lifecycle.Event.ON_PAUSE -> mapView.onPause()
        Lifecycle.Event.ON_STOP -> mapView.onStop()
        else -> {}
    }
}
