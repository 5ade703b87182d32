/*
 * Draws one row of the around-here list for the entry at the given index. It shows a 48 thumbnail,
 * then the Latin and English names and a status line, and tapping the row passes the entry's Latin
 * name to onOpen.
 */
package network.hone.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import network.hone.app.birds.Birds
import network.hone.app.birds.BirdsSync
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeTextDim

@Composable
internal fun LazyItemScope.AroundHereItemContent(
    items: List<BirdsSync.Around>,
    index: Int,
    onOpen: (String) -> Unit,
    context: Context
) {
    // Indexing into the list throws if index is out of range, so the caller must pass a position
    // that is valid in items.
    val around = items[index]
    // Tapping a row opens the species by its Latin name.
    val openItem = remember(onOpen, around) { { onOpen(around.latin) } }
    // Background is applied before clickable, and padding after it, so the whole rounded row,
    // padding included, responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .clickable(onClick = openItem)
            .padding(12.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        SpeciesThumb(around.latin, 48)
        Spacer(Modifier.width(12.dp))
        // Weight 1F gives the text column all the width left after the thumbnail and the 12dp
        // spacer.
        Column(Modifier.weight(1F), Arrangement.Top, Alignment.Start) {
            // runCatching turns any failure in the English-name lookup into null, so the row still
            // renders with only the Latin name.
            Names(around.latin, runCatching { Birds.english(context, around.latin) }.getOrNull())
            // Only these two exact strings are shown in green; every other status, including a
            // different casing of them, uses the dim colour.
            Text(
                around.status,
                color = if (around.status == "Regular here" || around.status == "Heard recently") honeGreen else honeTextDim,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
