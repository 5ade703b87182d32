/*
 * Filters detections since a time, groups them by cell and species into pins, and returns the pins
 * newest first with the place nearest the last fix and the available energy.
 */
package network.hone.app.ui.screens

import android.content.Context
import network.hone.app.birds.Birds
import network.hone.app.birds.Energy
import network.hone.app.birds.Heard
import network.hone.app.birds.Places
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine

internal fun buildMapPins(ctx: Context, since: Long): Triple<List<Pin>, String?, Int> {
    // Keeps detections at or after since that have both coordinates and that Birds.counts accepts,
    // so the later !! cannot fail.
    val recent = Birds.heard(ctx)
        .filter { it.t >= since && it.lat != null && it.lon != null && Birds.counts(ctx, it) }
    // Group detections by cell (or rounded coordinates when no cell) and species name
    val groups = recent.groupBy {
        // Example: with no cell, 51.50012, -0.12345 and name X give the key "51.500,-0.123|X".
        val c = Cells.cell(it.lat!!, it.lon!!, 9) ?: String.format("%.3f,%.3f", it.lat, it.lon)
        "$c|${it.name}"
    }
    val pins = groups.values.map { ds ->
        val d0 = ds[0]
        val cell = Cells.cell(d0.lat!!, d0.lon!!, 9)
        // Uses the cell centre when one exists; otherwise the pin sits at the mean of the group's
        // coordinates.
        val c = cell?.let { Cells.center(it) }
        // Each pin keeps the latest time, whether any detection was rare, and the detection count.
        Pin(d0.name, Birds.english(ctx, d0.name) ?: d0.name,
            c?.first ?: ds.map { it.lat!! }.average(), c?.second ?: ds.map { it.lon!! }.average(),
            ds.maxOf { it.t }, ds.any { it.rare }, ds.size)
    }.sortedByDescending { it.last }
    val place = SightingsEngine.lastFix()?.let { Places.nearestName(ctx, it.latitude, it.longitude) }
    val energy = runCatching { Energy.available(ctx) }.getOrDefault(0)
    return Triple(pins, place, energy)
}
