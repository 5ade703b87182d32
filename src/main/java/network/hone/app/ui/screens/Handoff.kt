/*
 * Provides two Compose pieces for moving a user from Ornigo into Hone mode: a tappable link label
 * and a full handoff screen. The link only reports taps through its callback, so the caller
 * decides what to show next. The screen stacks a back button, headings, three info cards and a
 * call-to-action, and the button switches mode by writing to AppMode and then bumping its version
 * counter.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import network.hone.app.R
import network.hone.app.ui.AppMode
import network.hone.app.ui.theme.OrnCanopy
import network.hone.app.ui.theme.OrnDawn
import network.hone.app.ui.theme.OrnInkDim
import network.hone.app.ui.theme.OrnInkFaint
import network.hone.app.ui.theme.OrnNight

/** Ornigo entry point into Hone. */
@Composable
fun HoneLink(onClick: () -> Unit) {
    // Because clickable comes before padding, the 8dp vertical padding lies inside the tap area
    // and makes the target taller than the text.
    Text(
        text = stringResource(R.string.hone_get_paid),
        color = OrnDawn,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
    )
}

@Composable
fun HandoffScreen(onBack: () -> Unit) {
    // The context is read here during composition because the button's onClick lambda runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    OrnPage {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
        }
        // This label is a literal string rather than a resource, so it stays the same in every
        // locale.
        Text("ORNIGO → HONE", color = OrnDawn, style = MaterialTheme.typography.labelMedium)
        Text(stringResource(R.string.hone_handoff_title), style = MaterialTheme.typography.headlineMedium)
        Text(
            stringResource(R.string.hone_handoff_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = OrnInkDim,
        )
        // The three cards render in this list order, each full width on a rounded OrnCanopy
        // background.
        listOf(R.string.hone_handoff_same, R.string.hone_handoff_new, R.string.hone_handoff_rewards).forEach { res ->
            Text(
                text = stringResource(res),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(OrnCanopy, RoundedCornerShape(16.dp))
                    .padding(14.dp),
            )
        }
        // The stored flag is written before the counter changes. This handler neither calls onBack
        // nor navigates, so any screen change rests on whatever reads AppMode.
        Button(
            onClick = {
                AppMode.setHone(context, true)
                AppMode.version.intValue++   // bump the mode version so observers recompose
            },
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OrnDawn, contentColor = OrnNight),
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) { Text(stringResource(R.string.hone_handoff_cta)) }
        Text(
            stringResource(R.string.hone_handoff_optional),
            color = OrnInkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
