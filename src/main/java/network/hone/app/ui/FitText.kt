/*
 * Draws single-line text that shrinks to fit its width: each overflowing layout lowers a
 * remembered scale by 0.05, which triggers another layout, and drawing stays hidden until the text
 * fits or the scale reaches minScale.
 */
package network.hone.app.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Rendres ved `scale * base`; skalaen krympes til teksten får plass på én linje, men ikke
 * under minScale. `ready` forhindrer flash ved krymping.
 */
@Composable
fun FitText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    minScale: Float = 0.5f,
) {
    // The fallback keeps the scaled font size concrete.
    val base = if (style.fontSize == TextUnit.Unspecified) 14.sp else style.fontSize
    // New text or a new size restarts at full scale, hidden.
    var scale by remember(text, base) { mutableFloatStateOf(1f) }
    var ready by remember(text, base) { mutableStateOf(false) }

    Text(
        text = text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        style = style.copy(fontSize = base * scale),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Visible,
        onTextLayout = { r ->
            if (r.didOverflowWidth && scale > minScale) {
                // From 1.0 with minScale 0.5, the scale goes 0.95, 0.90 and so on, clamped at the
                // floor.
                scale = (scale - 0.05f).coerceAtLeast(minScale)
            } else {
                // This is also reached at the floor, so the text may still spill past its bounds.
                ready = true
            }
        },
    )
}
