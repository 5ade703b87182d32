/*
 * Loads a species' reference photo on a background thread and shows it as a rounded square
 * thumbnail, with an empty tinted tile until the photo arrives or when there is none.
 */
package network.hone.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.birds.Birds
import network.hone.app.ui.theme.honeSurfaceHi

/** A species' reference photo as a square thumbnail; a plain tile while loading or when there is none. */
@Composable
fun SpeciesThumb(latin: String, sizeDp: Int) {
    val ctx = LocalContext.current
    // Keyed on latin, so a different species restarts the load, and the initial null keeps the
    // plain tile showing meanwhile.
    val img by produceState<ImageBitmap?>(null, latin) {
        value = withContext(Dispatchers.IO) {
            // The requested decode size is three times sizeDp, so sizeDp 48 passes 144 to
            // Birds.bitmap; if there is no image or any step throws, the value stays null.
            runCatching { speciesThumbImage(ctx, latin)?.let { Birds.bitmap(it.file, sizeDp * 3) }?.asImageBitmap() }.getOrNull()
        }
    }
    val shape = RoundedCornerShape(12.dp)
    val m = Modifier.size(sizeDp.dp).clip(shape).background(honeSurfaceHi)
    // Copied into a local so the null check can smart-cast it, which a delegated property does not
    // allow.
    val bmp = img
    if (bmp == null) Box(m) else Image(bmp, latin, m, contentScale = ContentScale.Crop)
}
