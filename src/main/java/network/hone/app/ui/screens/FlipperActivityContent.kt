/*
 * Renders the activity section into a caller's column: a heading, a totals sentence, a bar chart
 * of the given counts, and an axis row. A range value of 0 selects the last-hour wording
 * everywhere, and any other value selects today's.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import network.hone.app.data.FlipperLog
import network.hone.app.ui.theme.honeText

/** The activity heading, totals line, bucket chart and its time axis. */
class FlipperActivityContent(
    private val shown: List<FlipperLog.Entry>,
    private val counts: IntArray,
    private val range: MutableIntState,
) {
    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        Text("Activity", color = honeText, fontWeight = FontWeight.Bold)
        // Sums each entry's n, so batches that all carry zero readings still fall into the empty
        // message.
        val total = shown.sumOf { it.n }
        Dim(
            if (total == 0) "Nothing yet in this time. It sends a batch every few " +
                    "minutes while it is near a phone."
            else "$total readings in ${shown.size} batches " +
                    (if (range.intValue == 0) "in the last hour." else "today.")
        )
        // Counts go to Bars unchanged; only the caption switches with the range.
        Bars(counts, if (range.intValue == 0) "Readings per 5 minutes, last hour"
            else "Readings per hour, today")
        Row(verticalAlignment = Alignment.Top) {
            Tech(if (range.intValue == 0) "1 hour ago" else "midnight")
            Spacer(Modifier.weight(1f))
            Tech("now")
        }
    }
}
