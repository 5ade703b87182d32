/*
 * Shows Flipper devices heard through HONE announces in two ways: a compact card that lists each
 * device, and a detail screen for the first device in the list. Both screens keep a 15-second tick
 * that reloads the device list on the IO dispatcher. The detail screen also reloads the week's log
 * on each tick, keeps only the entries in the chosen range for that device, and puts them into
 * timeline buckets, per-source cards and per-place counts. Separately, and less often, it asks
 * HONE for today's batch counts. The helpers at the end format ages and status text, draw the bar
 * chart and name the places.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import network.hone.app.birds.Places
import network.hone.app.data.FlipperLog
import network.hone.app.data.HoneAnnounceScanner
import network.hone.app.raw.Capabilities
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import network.hone.app.telemetry.FlipperPublisher
import network.hone.app.telemetry.Telemetry
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeOrange
import network.hone.app.ui.theme.honeOutline
import network.hone.app.ui.theme.honeSurfaceHi
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint
import java.util.Calendar

/**
 * Turns an epoch-millisecond timestamp into a rough age, and treats zero or a negative value as
 * "never". For example, 90 s gives "1 min ago" and 129,600 s (1.5 days) gives "36 h ago". Hours
 * are shown up to 47, and whole days start from 2 days.
 */
fun flAgo(ms: Long): String {
    if (ms <= 0) return "never"
    // A timestamp in the future, for example from clock skew, is clamped to 0 so it reads "0 s
    // ago" and never shows a negative number.
    val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "$s s ago"
        s < 3600 -> "${s / 60} min ago"
        s < 2 * 86_400 -> "${s / 3600} h ago"
        else -> "${s / 86_400} days ago"
    }
}

/**
 * A battery value outside 0..100 gives an empty string, and statusLine's isNotEmpty filter then
 * drops that part.
 */
private fun batteryText(info: FlipperInfo): String = if (info.battery in 0..100)
    "battery ${info.battery}%" + (if (info.extPower) ", charging" else "") else ""

/** Status line: when it was last seen, battery, and whether it is paused. */
internal fun statusLine(info: FlipperInfo): String =
    listOf("Seen ${flAgo(info.lastSeenMs)}", batteryText(info), if (info.paused) "paused" else "")
        .filter { it.isNotEmpty() }.joinToString(" · ")

/** Flippers heard through HONE announces. [label] is an optional caption shown above them. */
@Composable
fun FlipperDevicesCard(onOpen: () -> Unit, showWhenEmpty: Boolean = true, label: String? = null) {
    // The context is captured here for the IO-thread list loads and the account lookup below.
    val ctx = LocalContext.current
    val devices by HoneAnnounceScanner.devices.collectAsStateWithLifecycle()
    val tick = remember { mutableIntStateOf(0) }
    // The tick is a key of produceState, so each increment makes the list load again. The loop
    // ends when this composable leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(15_000); tick.intValue++ } }
    // Starts as an empty list until the first load finishes. While showWhenEmpty is false, the
    // card stays hidden until then.
    val flippers by produceState(emptyList<FlipperInfo>(), devices, tick.intValue) {
        value = withContext(Dispatchers.IO) { Flippers.list(ctx, devices) }
    }
    // This return comes before the Column, so nothing is drawn, not even the label.
    if (flippers.isEmpty() && !showWhenEmpty) return
    // The account is read once per composition lifetime. If the read fails it becomes null, and
    // then every non-empty owner counts as someone else's.
    val me = remember { runCatching { Telemetry.account(ctx) }.getOrNull() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (label != null) {
            Text(label.uppercase(), color = honeTextDim, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
        if (flippers.isEmpty()) HoneBox(onClick = onOpen) {
            flipperEmptyHint()
        }
        flippers.forEach { f ->
            HoneBox(color = if (f.connected) honeGreen else honeOutline, onClick = onOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(if (f.connected) honeGreen else honeAmber)
                    Spacer(Modifier.width(10.dp))
                    // The owner is named only when it is set and differs from this phone's
                    // account. Otherwise the device shows the first six characters of its id.
                    val who = if (f.owner.isNotEmpty() && f.owner != me) "Nearby Flipper (owner ${f.owner})" else "Flipper ${f.id.take(6)}"
                    Text(who, Modifier.weight(1f), color = honeText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(if (f.connected) "Connected" else "Not nearby",
                        color = if (f.connected) honeGreen else honeAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Filled.ChevronRight, "Open", tint = honeTextDim)
                }
                Dim(statusLine(f))
                // The capability names are sorted so the line reads the same on every refresh.
                val sees = Capabilities.flipper(f.caps).sorted().joinToString(", ")
                // The Wi-Fi note is added only when the raw caps list has no "wifi" entry.
                Dim(("Can sense: $sees") +
                    if ("wifi" !in f.caps) " · no Wi-Fi board (crowd counts come from Bluetooth, lower precision)" else "",
                    color = honeTextFaint)
                // The batch count is shown only when it is above zero.
                Dim(
                    if (f.connected) "This phone is relaying it${if (f.relayed > 0) " · ${f.relayed} batches sent" else ""}. Tap to see what it sees."
                    else "Not heard by this phone lately. Another HONE phone may be carrying it.",
                    color = honeTextFaint)
            }
        }
    }
}

/** Detail screen: what the Flipper senses, where, and what it earns. */
@Composable
fun FlipperScreen(onBack: () -> Unit, onSetup: () -> Unit = {}) {
    val ctx = LocalContext.current
    val devices by HoneAnnounceScanner.devices.collectAsStateWithLifecycle()
    val live by SightingsEngine.live.collectAsStateWithLifecycle()
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(15_000); tick.intValue++ } }
    // 0 selects a rolling last hour and 1 selects today since midnight; today is the default.
    val range = remember { mutableIntStateOf(1) } // 0 = last hour, 1 = today
    val flippers by produceState(emptyList<FlipperInfo>(), devices, tick.intValue) {
        value = withContext(Dispatchers.IO) { Flippers.list(ctx, devices) }
    }
    // Start of today, recomputed every 40 ticks (10 minutes).
    val dayStart = remember(tick.intValue / 40) { Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis }
    // The week's log is reloaded on every tick, which is every 15 seconds.
    val week by produceState(emptyList<FlipperLog.Entry>(), tick.intValue) {
        value = withContext(Dispatchers.IO) { flipperWeek(ctx) }
    }
    // Only the first device is detailed. When there is none, shown keeps the entries from every
    // device.
    val info = flippers.firstOrNull()
    // The last-hour window moves with each recomposition. The today window starts at dayStart,
    // which is refreshed only every 10 minutes, so just after midnight it can still point to the
    // day before.
    val from = if (range.intValue == 0) System.currentTimeMillis() - 3_600_000 else dayStart
    val shown = week.filter { it.t >= from && (info == null || it.dev == info.id) }
    // Today's batch counts from HONE; null until the first answer arrives.
    val dayIndex = remember { mutableStateOf<Triple<Int, Int, Long>?>(null) }
    // Keyed on owner and tick/8, so the load runs when the owner changes and otherwise about every
    // 2 minutes. Nothing is asked when there is no device or its owner is empty.
    LaunchedEffect(info?.owner, tick.intValue / 8) {
        if (info == null || info.owner.isEmpty()) return@LaunchedEffect
        // A null result keeps the earlier value, so a failed request does not turn the figures
        // back to "Asking HONE…".
        dayIndex.value = withContext(Dispatchers.IO) { FlipperFrameSummary(info, dayStart).load() } ?: dayIndex.value
    }
    // Read again on each tick. Any failure shows as 0, which hides the "waiting to send" sentence.
    val pendingSend = remember(tick.intValue) {
        runCatching { FlipperPublisher.pending(ctx) }.getOrDefault(0)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HoneTitle(if (info == null) "Flipper" else "Flipper ${info.id.take(6)}", Modifier.weight(1f))
            TextButton(onClick = onBack) { flipperBackLabel() }
        }
        Dim("Your Flipper is a pocket radio sensor. It notices Wi-Fi, radio, infrared and tags around it and " +
            "sends HONE counts through your phone, never what it heard. Here is what it noticed and why that helps.")
        OutlinedButton(onClick = onSetup, modifier = Modifier.fillMaxWidth()) { flipperSetupLabel() }

        if (info == null) { HoneBox { flipperNoDevice() } }
        else {
            // Summary
            HoneBox(color = if (info.connected) honeGreen else honeOutline) { FlipperStatusContent(info, dayIndex)(this) }

            // Timeline
            Segmented(listOf("Last hour", "Today"), range.intValue) { range.intValue = it }
            // The last hour uses 12 buckets of 5 minutes and today uses 24 buckets of 1 hour.
            val buckets = if (range.intValue == 0) 12 else 24
            val bms = if (range.intValue == 0) 300_000L else 3_600_000L
            // Each entry adds its n to bucket (t - from) / bms. For example, an entry 47 minutes
            // into the last-hour window goes to bucket 9. An index outside the range is dropped
            // instead of overflowing the array.
            val counts = IntArray(buckets); shown.forEach { e ->
                val i = ((e.t - from) / bms).toInt(); if (i in 0 until buckets) counts[i] += e.n }
            HoneBox { FlipperActivityContent(shown, counts, range)(this) }

            // Per-source
            val ofGroup = { group: String -> shown.filter { it.group == group } }
            // The live Wi-Fi sentence appears only while the engine runs and sees at least one
            // network. The three busiest channels are listed with their counts, highest first.
            SenseCard(Icons.Filled.Wifi, "Wi-Fi networks", ofGroup("wifi"),
                extra = buildString {
                    if (live.running && live.apCount > 0) {
                        append("${live.apCount} network${if (live.apCount == 1) "" else "s"} around you now")
                        live.apStrongest?.let { append(", strongest $it dBm") }
                        val ch = live.apChannels.entries.sortedByDescending { it.value }.take(3)
                        if (ch.isNotEmpty()) append(". Busiest channels: ${ch.joinToString(", ") { "${it.key} (${it.value})" }}")
                        append(".")
                    }
                },
                why = "Counts Wi-Fi networks to map signal coverage and spot outages when a network disappears. Names and addresses are never kept.")
            // An empty entry list means this card shows only the live Bluetooth text and never a
            // Flipper total.
            SenseCard(Icons.Filled.Groups, "Devices around", emptyList(),
                extra = if (live.running) "About ${live.bleCrowd} Bluetooth devices nearby in the last few minutes" +
                    (if (live.mobileAps > 0) ", ${live.mobileAps} phone hotspots" else "") + "." else "Start the helper to count devices around you.",
                why = "Counts how busy a place is without identifying anyone. Each device becomes a number that changes every day.")
            SenseCard(Icons.Filled.Radio, "Radio activity", ofGroup("subghz"), "", "Garage remotes, weather stations and meters talk on these bands. How busy they are helps map interference. Only the amount is shared, never the message.")
            SenseCard(Icons.Filled.SettingsRemote, "Infrared", ofGroup("ir"), "", "Remote controls for TVs and air conditioners. Shows a place is in use without seeing anyone.")
            val tags = ofGroup("tags")
            // Shows the last three tag entries in reverse list order, each as the first six
            // characters of its id. With no tags the text is empty, and the card falls back to its
            // other text.
            SenseCard(Icons.Filled.Nfc, "Tags and cards (NFC, RFID)", tags,
                extra = tags.takeLast(3).reversed().joinToString(" · ") { "#${it.id.take(6)}" }.let { if (it.isEmpty()) "" else "Scrambled ids: $it" },
                why = "Tags it touched or read. Kept only as counts and a scrambled id, never the card number.")

            // Places
            val places by produceState(emptyList<Pair<String, Int>>(), shown) {
                // Keyed on shown, so the place names are looked up again on the IO dispatcher
                // whenever the filtered entries change.
                value = withContext(Dispatchers.IO) { placesOf(ctx, shown) }
            }
            HoneBox {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Place, null, tint = honeOrange); Spacer(Modifier.width(8.dp))
                    Text("Places it covered", Modifier.weight(1f), color = honeText, fontWeight = FontWeight.Bold);
                    Mono(places.size.toString(), size = 15); }
                if (places.isEmpty()) Dim("No places yet in this time (the phone needs a location fix).")
                // Only the five busiest places are listed, while the header shows how many there
                // are in total.
                places.take(5).forEach { (name, n) -> Row(verticalAlignment = Alignment.Top) {
                    Dim(name, Modifier.weight(1f)); Dim("$n batches") } }
                Dim("Only you see these places. On the public map others only see a rough area of a few kilometres.", color = honeTextFaint)
            }

            // What it earns
            HoneBox {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Paid, null, tint = honeOrange); Spacer(Modifier.width(8.dp))
                    Text("What it earns", color = honeText, fontWeight = FontWeight.Bold) }
                Dim("HONE pays for new or changed information, like a new place or a change at a place it knows. Repeats are not paid.")
                // Null until the first summary arrives. After that it holds the last successful
                // answer.
                val d = dayIndex.value
                if (d == null) Dim("Asking HONE what arrived today…")
                else {
                    SplitBar(0, d.first, 0, "${d.first} batches waiting to be checked")
                    // The first number counts the batches that reached HONE today and the second
                    // counts those confirmed as from this Flipper. The pending count from this
                    // phone is added only when it is above zero.
                    Dim("Today ${d.first} batches reached HONE, ${d.second} confirmed as from your Flipper." +
                        if (pendingSend > 0) " $pendingSend more on this phone, waiting to send." else "")
                    Dim("Earned so far: nothing yet. Flipper rewards are not switched on, so its finds wait here and get checked for new information once they are.", color = honeTextFaint)
                }
            }
        }
    }
}

/**
 * One card per source. It shows the summed readings and batch count when there are entries, the
 * extra text when that text is non-empty, and "Nothing in this time." only when both are missing.
 */
@Composable
private fun SenseCard(icon: ImageVector, title: String, es: List<FlipperLog.Entry>, extra: String, why: String) {
    HoneBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = honeOrange); Spacer(Modifier.width(8.dp))
            Text(title, Modifier.weight(1f), color = honeText, fontWeight = FontWeight.Bold)
            // The total is the sum of each entry's n, not the number of entries.
            if (es.isNotEmpty()) Mono(es.sumOf { it.n }.toString(), size = 15)
        }
        if (es.isNotEmpty()) Dim("Flipper: ${es.sumOf { it.n }} readings in ${es.size} batches, last ${flAgo(es.maxOf { it.t })}.")
        if (extra.isNotEmpty()) Dim(extra)
        if (es.isEmpty() && extra.isEmpty()) Dim("Nothing in this time.")
        Dim(why, color = honeTextFaint)
    }
}

/**
 * Draws one slot for each count, with a 20% gap. Each slot gets a 2-pixel baseline, and bars are
 * scaled to the largest count. Max is at least 1, so all-zero counts draw only baselines. For
 * example, [0, 3, 6] gives an empty slot, a half-height bar and a full-height bar.
 */
@Composable
internal fun Bars(counts: IntArray, description: String) {
    val max = (counts.maxOrNull() ?: 0).coerceAtLeast(1)
    val color = honeSurfaceHi
    val accent = honeOrange
    Canvas(Modifier.fillMaxWidth().height(56.dp).semantics { contentDescription = description }) {
        val n = counts.size; val slot = size.width / n; val pad = slot * 0.2f
        counts.forEachIndexed { i, c ->
            drawRect(color, Offset(i * slot + pad / 2, size.height - 2f), Size(slot - pad, 2f))
            // The bar is drawn only for positive counts, so empty buckets show just the baseline.
            if (c > 0) { val h = size.height * c / max; drawRect(accent, Offset(i * slot + pad / 2, size.height - h), Size(slot - pad, h)) }
        }
    }
}

/** Batch counts per place, named by the nearest known place of each cell's center, busiest first. */
internal fun placesOf(ctx: Context, es: List<FlipperLog.Entry>): List<Pair<String, Int>> {
    // Entries with no cell are skipped. Each remaining cell counts one batch for each entry that
    // names it.
    val ids = es.filter { it.cell != null }.groupBy { it.cell!! }
    return ids.map { (id, v) ->
        val center = runCatching { Cells.center(id) }.getOrNull()
        // Different cells that resolve to the same name are merged by summing. For example, cells
        // with 3 and 2 batches that are both nearest to one place give that place 5.
        val name = if (center != null)
            runCatching { Places.nearestName(ctx, center.first, center.second) }.getOrNull() else null
        (name ?: "Place ${id.takeLast(10).take(4)}") to v.size
    }.groupBy({ it.first }, { it.second }).map { it.key to it.value.sum() }
        .sortedByDescending { it.second }
}

/**
 * The empty-state hint for the device card, shown inside a box that still opens the detail screen.
 */
@Composable
private fun flipperEmptyHint() = Dim("No Flipper heard yet. Put HONE's firmware on one and keep it near this phone: it senses radio, infrared and tags around you.")

@Composable
private fun flipperBackLabel() = Text("Back", color = honeOrange)

/**
 * Used as the label of the outlined setup button, which calls onSetup.
 */
@Composable
private fun flipperSetupLabel() = Text("Set up a Flipper", color = honeOrange)

/**
 * Shown on the detail screen in place of every section when no device has been heard.
 */
@Composable
private fun flipperNoDevice() = Dim("No Flipper heard yet. Once one with HONE's firmware is near this phone, what it senses shows here.")
