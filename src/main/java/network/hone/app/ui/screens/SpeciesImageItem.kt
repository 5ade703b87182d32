/*
 * Renders a species photo full-width in a lazy list with an aspect ratio derived from the bitmap,
 * followed by a credit line read from the observed SpeciesImage state. While the bitmap is null
 * nothing is drawn at all.
 */
package network.hone.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import network.hone.app.birds.SpeciesImage
import network.hone.app.ui.theme.honeTextFaint
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class SpeciesImageItem(
    private val bmp: Bitmap?,
    private val img: State<SpeciesImage?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Returning here also skips the credit line, even when the image state already holds a
        // value.
        bmp ?: return
        // Width over height, with height floored at 1, clamped to 0.75..2.5: a 3000x1000 bitmap
        // gives 3.0 and is drawn at 2.5, while 600x1200 gives 0.5 and is drawn at 0.75.
        val ratio = (bmp.width / bmp.height.coerceAtLeast(1).toFloat()).coerceIn(0.75f, 2.5f)
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        // Reading img.value here makes this composable recompose when the image state changes.
        img.value?.let {
            Text(
                "Photo: ${it.credit} · ${it.license}" + if (it.pageUrl.contains("wikimedia")) " · Wikimedia Commons" else "",
                style = MaterialTheme.typography.labelSmall,
                color = honeTextFaint,
            )
        }
    }
}
