package network.hone.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.hone.app.ui.theme.HoneMono
import network.hone.app.ui.theme.honeAmber
import network.hone.app.ui.theme.honeBg
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeOrange
import network.hone.app.ui.theme.honeOutline
import network.hone.app.ui.theme.honeSurface
import network.hone.app.ui.theme.honeSurfaceHi
import network.hone.app.ui.theme.honeText
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint
import network.hone.app.ui.theme.ornChorus
import network.hone.app.ui.theme.ornNight

// The small pieces the Hone-mode and OrniGo screens share.

/** A card: surface background, a 1dp border in [color], tappable when [onClick] is given. */
@Composable
fun HoneBox(
    modifier: Modifier = Modifier,
    color: Color = honeOutline,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(honeSurface).border(1.dp, color, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** Secondary text. */
@Composable
fun Dim(text: String, modifier: Modifier = Modifier, color: Color = honeTextDim) =
    Text(text, modifier, color = color, fontSize = 13.sp, lineHeight = 18.sp)

/** A number or amount in the monospace face; [size] in sp. */
@Composable
fun Mono(text: String, size: Int = 14, color: Color = honeText) =
    Text(text, color = color, fontSize = size.sp, fontFamily = HoneMono, fontWeight = FontWeight.Bold)

/** The technical name under a plain one: small, faint, monospace. */
@Composable
fun Tech(text: String) =
    Text(text, color = honeTextFaint, fontSize = 11.sp, fontFamily = HoneMono, lineHeight = 15.sp)

/** A status dot, filled or (when [hollow]) a ring. */
@Composable
fun Dot(color: Color, size: Dp = 10.dp, hollow: Boolean = false) = Box(
    Modifier.size(size).clip(CircleShape)
        .then(if (hollow) Modifier.border(2.dp, color, CircleShape) else Modifier.background(color))
)

/** A screen title. */
@Composable
fun HoneTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, color = honeText, style = MaterialTheme.typography.headlineSmall)

/** A text action (inside a TextButton), with an optional leading icon. */
@Composable
fun HoneAction(text: String, icon: ImageVector?, color: Color) = Row(verticalAlignment = Alignment.CenterVertically) {
    if (icon != null) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
    }
    Text(text, color = color, fontWeight = FontWeight.Bold)
}

/** An outlined button. */
@Composable
fun LineButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    OutlinedButton(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(14.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, honeOutline),
    ) { Text(text, color = if (enabled) honeText else honeTextFaint, fontWeight = FontWeight.Bold) }

/** A filled button in the ink colour, full width. */
@Composable
fun InkButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    Button(
        onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = honeText, contentColor = honeBg),
    ) { Text(text, fontWeight = FontWeight.Bold) }

/** OrniGo's main call to action: a full-width chorus-green button. */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    Button(
        onClick = onClick, modifier = modifier.fillMaxWidth().height(56.dp), enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ornChorus, contentColor = ornNight),
    ) { Text(text) }

/** One choice out of [options]; [selected] is the index shown as chosen. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(Modifier.fillMaxWidth().clip(shape).border(1.dp, honeOutline, shape)) {
        options.forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).background(if (i == selected) honeSurfaceHi else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, color = if (i == selected) honeText else honeTextDim, fontSize = 14.sp,
                    fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/** A feature card that says whether the chain has switched the feature on yet. */
@Composable
fun ComingSoon(title: String, body: String, gate: ChainGate) = HoneBox {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = honeText, fontWeight = FontWeight.Bold)
        val (word, color) = when (gate) {
            ChainGate.Live -> "LIVE" to honeGreen
            ChainGate.Off -> "COMING SOON" to honeAmber
            ChainGate.Unknown -> "CHECKING…" to honeTextFaint
        }
        Text(word, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    Dim(body)
}

/** A thin progress bar, [fraction] from 0 to 1, with an optional caption under it. */
@Composable
fun ProgressLine(fraction: Float, caption: String? = null) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    LinearProgressIndicator(
        progress = { fraction.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
        color = honeGreen, trackColor = honeOutline,
    )
    if (caption != null) Dim(caption)
}

/** One bar split into paid (green), waiting (amber) and void (faint) parts, by count. */
@Composable
fun SplitBar(proven: Int, pending: Int, void: Int = 0, contentDescription: String) {
    val shape = RoundedCornerShape(4.dp)
    Row(
        Modifier.fillMaxWidth().height(8.dp).clip(shape).background(honeOutline)
            .semantics { this.contentDescription = contentDescription }
    ) {
        listOf(proven to honeGreen, pending to honeAmber, void to honeTextFaint).forEach { (n, c) ->
            if (n > 0) Box(Modifier.weight(n.toFloat()).fillMaxSize().background(c))
        }
    }
}

/** OrniGo's page: scrolling column on the night background. */
@Composable
fun OrnPage(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(ornNight).verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

/** A row of the experts' settings: plain name, technical name, current value, what it does. */
@Composable
fun ExpertRow(
    title: String,
    tech: String,
    value: String,
    valueColor: Color = honeText,
    body: String,
    action: (@Composable () -> Unit)? = null,
) = Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(title, color = honeText, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Tech(tech)
        }
        Spacer(Modifier.width(8.dp))
        Text(value, color = valueColor, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
    Dim(body)
    action?.invoke()
}

/** The copy button's label, which turns to "Copied" once pressed. */
@Composable
fun CopyLabel(copied: Boolean) {
    Icon(if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (copied) "Copied" else "Copy address")
}

/** The wallet's link to the earnings screen. */
@Composable
fun EarningsLabel() = Text("Earnings ›", color = honeOrange, fontWeight = FontWeight.Bold, fontSize = 14.sp)

/** A species' names: English first when known, the Latin name under it. */
@Composable
fun Names(latin: String, english: String?) = Column {
    Text(english ?: latin, color = honeText, style = MaterialTheme.typography.titleMedium)
    if (english != null) Text(latin, color = honeTextDim, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.labelSmall)
}
