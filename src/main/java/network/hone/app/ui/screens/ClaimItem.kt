/*
 * Draws one claim as a tappable row in a lazy list: a status dot, the metric, a plain status label
 * and a points figure. All rows share the openIndex state, and tapping a row runs toggleOpen with
 * it. The row whose index matches that state also shows a reason line and a technical detail line.
 * The hours value is passed only to Plain.reason for that reason text.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import network.hone.app.data.HoneChain
import network.hone.app.data.Plain
import network.hone.app.ui.theme.HoneAmber
import network.hone.app.ui.theme.HoneGreen
import network.hone.app.ui.theme.HoneText
import network.hone.app.ui.theme.HoneTextDim
import network.hone.app.ui.theme.HoneTextFaint

internal class ClaimItem(
    private val items: List<HoneChain.Claim>,
    private val openIndex: MutableIntState,
    private val hours: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val claim: HoneChain.Claim = items[index]
        val status: String = claim.status
        // Only proven claims get a filled dot.
        val (color: Color, hollow: Boolean) = when (status) {
            "proven" -> HoneGreen to false
            "pending" -> HoneAmber to true
            else -> HoneTextFaint to true
        }
        // Keyed on index so the lambda follows the row's position. Tapping the open row closes it;
        // tapping any other row moves the open index there.
        val onClick: () -> Unit = remember(index) { { toggleOpen(openIndex, index) } }
        HoneBox(onClick = onClick) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(color, 14.dp, hollow)
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1.0f)) {
                    Text(
                        text = Plain.metric(claim.metric),
                        color = HoneText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Known statuses get a plain label; any other status string is shown as it is.
                    val statusText: String =
                        when (claim.status) {
                            "proven" -> "Paid"
                            "pending" -> "Waiting to be checked"
                            "void" -> "Not paid"
                            else -> claim.status
                        }
                    Dim(statusText)
                }
                // A void claim always shows 0 pts whatever its points field holds, so a void claim
                // with 40 points gives "0 pts"; only proven claims are drawn in green.
                Mono(
                    when (claim.status) {
                        "void" -> "0 pts"
                        else -> "${claim.points} pts"
                    },
                    color = if (claim.status == "proven") HoneGreen else HoneTextDim,
                )
            }
            // openIndex holds a single Int, so at most one row in the list is expanded at a time.
            if (openIndex.intValue == index) {
                Dim(
                    Plain.reason(
                        claim.status,
                        hours,
                    ),
                )
                // The settled part is added only when settledEpoch is non-null; for example,
                // metric cpu, cell 3, window 2, claimed 10 and nothing settled gives "cpu · cell 3
                // · window 2 · claimed 10".
                Tech(
                    claim.metric + " · cell " + claim.cell + " · window " + claim.window + " · claimed " + claim.claimedEpoch +
                        (claim.settledEpoch?.let { " · settled " + it } ?: ""),
                )
            }
        }
    }
}
