/*
 * Draws one lazy-list row for an entry of the shared species list: a 64 dp thumbnail, the latin
 * and English names, and a line of counts. The whole row is clickable and hands onOpen and the
 * entry to SpeciesOpenClick. The English name is looked up through ctx.
 */
package network.hone.app.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import network.hone.app.birds.Birds
import network.hone.app.ui.theme.honeTextDim

@Composable
internal fun LazyItemScope.EveryoneListItem(
    items: List<PublicSpecies>,
    index: Int,
    onOpen: (String) -> Unit,
    ctx: Context,
) {
    // index must fall within items; an out-of-range index throws.
    val s = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .clickable(onClick = SpeciesOpenClick(onOpen, s))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpeciesThumb(s.latin, sizeDp = 64)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the 64 dp thumbnail and the 12 dp
        // gap.
        Column(Modifier.weight(1f)) {
            Names(latin = s.latin, english = Birds.english(ctx, s.latin))
            Text(
                buildString {
                    // Sightings, places and photos always appear, even at zero. The value passed
                    // to ago is in milliseconds: a lastWindow of 4 gives 4 × 15 × 60 × 1000 =
                    // 3,600,000.
                    append("${s.sightings} sightings · ${s.cells} places · ${s.photos} photos")
                    // The rare count appears only when it is above zero.
                    if (s.rare > 0) append(" · ${s.rare} rare")
                    // lastWindow counts 15-minute windows
                    append(" · last ${ago(s.lastWindow * 15 * 60 * 1000L)}")
                },
                style = MaterialTheme.typography.labelSmall, color = honeTextDim,
            )
        }
    }
}
