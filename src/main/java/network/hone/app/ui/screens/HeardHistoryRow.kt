package network.hone.app.ui.screens

import android.content.Context
import android.text.format.DateUtils

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import network.hone.app.birds.Birds
import network.hone.app.birds.Heard
import network.hone.app.birds.MySpecies
import network.hone.app.ui.theme.honeTextDim

/**
 * One row of a species' heard history: when and how sure, plus chips to
 * confirm or reject the detection. Verdicts are keyed by "time|name".
 */
class HeardHistoryRow(
    private val items: List<Heard>,
    private val verdicts: MutableState<Map<String, Boolean>>,
    private val ctx: Context,
    private val species: MySpecies
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val h = items[i]
        // Stays null until a chip is tapped, so a fresh row shows neither chip selected.
        val v = verdicts.value["${h.t}|${h.name}"]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the text the remaining width and pushes the chips to the row's end.
            // "unlikely here" appears only when this detection is rare but the species itself is
            // not.
            Text(
                DateUtils.formatDateTime(
                    ctx, h.t, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                ) + " · " + confidenceWord(h.conf, species.rare) +
                    (if (h.rare && !species.rare) " · unlikely here" else ""),
                color = honeTextDim, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f)
            )

            // Each tap appends the verdict to the label journal, where the last one wins too.
            // Adding under an existing key replaces the earlier verdict, so the two chips exclude
            // each other. Assigning a new map is what triggers recomposition.
            FilterChip(
                selected = v == true,
                onClick = remember(ctx, h) {
                    { Birds.label(ctx, h, true); verdicts.value = verdicts.value + ("${h.t}|${h.name}" to true) }
                },
                label = { Text("That's it") },
                modifier = Modifier.padding(end = 6.dp)
            )

            // Same key as above, so Miss overwrites That's it.
            FilterChip(
                selected = v == false,

                onClick = remember(ctx, h) {
                    { Birds.label(ctx, h, false); verdicts.value = verdicts.value + ("${h.t}|${h.name}" to false) }
                },
                label = { Text("Miss") }
            )
        }
    }
}
