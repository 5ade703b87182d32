/*
 * Draws a species' recent weekly activity as a row of bars scaled against the busiest week, with a
 * count of active weeks beneath.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import network.hone.app.birds.Collection
import network.hone.app.birds.MySpecies
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeSurfaceHi
import network.hone.app.ui.theme.honeTextDim

/** A species' last 12 weeks, oldest first: one bar a week, as tall as that week's heard count. */
@Composable
fun WeekStrip(s: MySpecies) {
    // Recomputed only when s changes, not on every recomposition.
    val weeks = remember(s) { Collection.weeks(s.history) }
    // Floored at 1 so an empty or all-zero list never divides by zero; with counts 2, 5 and 0 the
    // top is 5, so the week with 2 fills 0.4 of the height.
    val top = maxOf(weeks.maxOrNull() ?: 0, 1)
    Column {
        Text("Last 12 weeks", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // Bars sit on the bottom of a 40 dp row, and weight gives each the same width.
        Row(Modifier.fillMaxWidth().height(40.dp), Arrangement.spacedBy(3.dp), Alignment.Bottom) {
            // An empty week keeps a thin stub so the strip still reads as twelve weeks.
            for (n in weeks) Box(
                Modifier.weight(1f).fillMaxHeight(if (n == 0) 0.06f else n / top.toFloat())
                    .background(if (n == 0) honeSurfaceHi else honeGreen, RoundedCornerShape(2.dp))
            )
        }
        // Counts the weeks with any heard entry, not the total heard.
        Text("Heard in ${weeks.count { it > 0 }} of the last 12 weeks", color = honeTextDim, style = MaterialTheme.typography.labelSmall)
    }
}
