/*
 * Chooses between a light and a dark Material 3 colour scheme from AppMode, and wraps content in
 * MaterialTheme with shared shapes and typography. HoneTheme reads AppMode.version as state, so
 * each version change recomputes the light flag. That flag is written to ThemeMode for other
 * composables and read again in a SideEffect that paints the system bars and sets their icon
 * contrast. Light is chosen only when both AppMode.hone and AppMode.light return true; every other
 * combination gets the dark palette.
 */
package network.hone.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import network.hone.app.ui.AppMode

// Status/nav bars are painted solid in the active mode's background colour.

private val OrnColors = darkColorScheme(
    primary = OrnChorus, onPrimary = OrnNight, primaryContainer = OrnChorus.copy(alpha = 0.16f),
    onPrimaryContainer = OrnChorus,
    secondary = OrnGold, onSecondary = OrnNight, secondaryContainer = OrnBough, onSecondaryContainer = OrnInk,
    tertiary = OrnSky, onTertiary = OrnNight,
    background = OrnNight, onBackground = OrnInk,
    surface = OrnCanopy, onSurface = OrnInk, surfaceVariant = OrnBough,
    onSurfaceVariant = OrnInkDim,
    surfaceContainer = OrnCanopy, surfaceContainerHigh = OrnBough,
    surfaceContainerHighest = OrnBough,
    error = OrnAlarm, onError = OrnNight, outline = OrnTwig,
    outlineVariant = OrnTwig
)

// Light palette.
private val HoneLightColors = lightColorScheme(
    primary = HoneBrand, onPrimary = Color.White, primaryContainer = HoneBrand.copy(alpha = 0.12f),
    onPrimaryContainer = HoneBrand,
    secondary = HoneProven, onSecondary = Color.White, secondaryContainer = HoneCardHi, onSecondaryContainer = HoneInk,
    tertiary = HoneSkyLight, onTertiary = Color.White,
    background = HonePaper, onBackground = HoneInk,
    surface = HoneCard, onSurface = HoneInk, surfaceVariant = HoneCardHi,
    onSurfaceVariant = HoneDim,
    surfaceContainer = HoneCard, surfaceContainerHigh = HoneCardHi,
    surfaceContainerHighest = HoneCardHi,
    error = HoneErr, onError = Color.White, outline = HoneLine,
    outlineVariant = HoneLine
)

// Rounded corner radii, growing from extraSmall to extraLarge.
private val OrnShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * The same flag picks the palette and the bar colour, so the app surface and the system bars stay
 * in one mode; shapes and typography do not change with mode.
 */
@Composable
fun HoneTheme(enabled: Boolean = true, content: @Composable () -> Unit) {
    // Outside edit mode, the SideEffect casts this view's context to Activity, so a host context
    // that is not an Activity throws ClassCastException.
    val view = LocalView.current
    val app = view.context
    // Recomputed whenever AppMode's version changes.
    val version by AppMode.version
    // Keyed on version, so both AppMode calls run only on first composition and after a version
    // bump; other changes to their inputs go unseen until then. Example: hone true, light false
    // gives false and the dark palette.
    val light = remember(version) { AppMode.hone(app) && AppMode.light(app) }
    // Written on every composition of HoneTheme; because ThemeMode is snapshot state, any
    // composable reading it recomposes when the flag flips.
    ThemeMode.light = light
    // Layout previews report edit mode and have no Activity window, so the bar updates are skipped
    // there. SideEffect runs after each committed composition.
    if (!view.isInEditMode) SideEffect {
        val window = (view.context as Activity).window
        // These are the background colours of HoneLightColors and OrnColors, so the bars blend
        // with the screen background.
        val barArgb = if (ThemeMode.light) HonePaper.toArgb() else OrnNight.toArgb()
        window.statusBarColor = barArgb
        window.navigationBarColor = barArgb
        // Light status and navigation bars draw dark icons, keeping them visible on the HonePaper
        // bars.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = ThemeMode.light
        WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = ThemeMode.light
    }
    val scheme = if (light) HoneLightColors else OrnColors
    MaterialTheme(colorScheme = scheme, shapes = OrnShapes, typography = HoneTypography, content = content)
}
