/*
 * Renders a horizontal row of photo thumbnails from a shared mutable list of photos, showing each
 * photo's status text below it. Because photos.value is read during composition, replacing the
 * list recomposes the row.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import network.hone.app.birds.Birds
import network.hone.app.birds.MyPhoto
import network.hone.app.ui.theme.honeTextFaint

internal class SpeciesPhotoStrip(
    private val photos: MutableState<List<MyPhoto>>,
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by file path keeps each item's identity when the list changes, but two photos
            // with the same path would be duplicate keys, which LazyRow rejects.
            items(photos.value, key = { it.file.path }) { pic ->
                val bmp = remember(pic.file) { Birds.bitmap(pic.file, 300) }
                Column {
                    // If decoding yields null, only the status text is shown.
                    if (bmp != null) Image(
                        bitmap = bmp.asImageBitmap(), contentDescription = null,
                        modifier = Modifier.size(110.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Text(pic.status, style = MaterialTheme.typography.labelSmall, color = honeTextFaint)
                }
            }
        }
    }
}
