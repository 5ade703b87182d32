/*
 * Renders one lazy-list item comparing finds already paid with finds still waiting to be checked,
 * read from a shared state that stays null until data arrives. Two equal-width columns show counts
 * and points, the split bar appears only once data exists, and fixed explanatory text follows.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import network.hone.app.data.HoneChain
import network.hone.app.ui.theme.HoneAmber
import network.hone.app.ui.theme.HoneGreen
import network.hone.app.ui.theme.HoneTextDim
import network.hone.app.ui.theme.HoneTextFaint

@Composable
internal fun LazyItemScope.UsefulnessItem(hours: Long, usefulness: MutableState<HoneChain.Usefulness?>) {
        // Reads the state once so every branch sees one snapshot; changing it recomposes this
        // item.
        val u = usefulness.value
        HoneBox {
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("PAID \u00b7 PROVEN USEFUL", fontSize=12.sp, fontWeight=FontWeight.Bold, color= HoneGreen)
                    // "%,d" groups digits by the default locale, so 12345 shows as 12,345; null
                    // data shows a dash.
                    Mono(if (u != null) "%,d".format(u.proven) else "\u2014", 26)
                    Dim(if (u != null) "finds \u00b7 %,d points".format(u.provenPoints) else "")
                }
                Column(Modifier.weight(1f)) {
                    Text("WAITING TO BE CHECKED", fontSize=12.sp, fontWeight=FontWeight.Bold, color= HoneAmber)
                    Mono(if (u != null) "%,d".format(u.pending) else "\u2014", 26, color= HoneTextDim)
                    // The points suffix appears only when queuedPoints is positive: 0 gives
                    // "finds", 40 gives "finds · 40 points queued".
                    Dim(if (u != null) "finds" + (if (u.queuedPoints > 0) " \u00b7 %,d points queued".format(u.queuedPoints) else "") else "")
                }
            }
            if (u != null) {
                // The description lets accessibility services read out the bar's split.
                SplitBar(u.proven, u.pending, contentDescription = "${u.proven} finds paid, ${u.pending} waiting to be checked")
            }
            Dim("HONE pays for information that is new and checked by someone else's device. Finds wait up to about $hours h to be checked. Repeats earn nothing.")
            // Shown only when at least one find lapsed unconfirmed.
            if (u != null && u.void > 0) Dim("${u.void} finds were not confirmed in time and earn nothing.", color= HoneTextFaint)
        }
}
