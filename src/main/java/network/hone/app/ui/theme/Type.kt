/*
 * Declares three bundled font families and a Material 3 Typography built from them, which
 * HoneTheme passes to MaterialTheme. The display family uses one variable font file pinned to
 * weights 600, 700 and 800 through variation settings. The UI family maps four weights onto two
 * static files. The mono family pins a variable file to 400 and 700. HoneTypography gives the
 * display face to the larger headline and title slots and the UI face to smaller titles, body and
 * labels. The file-level opt-in to ExperimentalTextApi covers every declaration here.
 */
@file:OptIn(ExperimentalTextApi::class)

package network.hone.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import network.hone.app.R

// ─── typography · bundled fonts ───
//   • Bricolage (variable) — DISPLAY, in SemiBold/Bold/ExtraBold weights.
//   • Atkinson Hyperlegible (400/700) — UI + reading; family-matched regular/bold (the family
//     ships no mid Medium, so Medium→Bold).
//   • JetBrains Mono (variable, 400/700) — monospace family.
val OrnDisplay = FontFamily(
    Font(R.font.bricolage, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    Font(R.font.bricolage, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.bricolage, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
)
/**
 * Only two files back four weight entries: Normal uses the regular file, and Bold, SemiBold and
 * Medium all use the bold file, so those three weights look the same.
 */
val OrnUi = FontFamily(
    Font(R.font.atkinson_regular, FontWeight.Normal),
    Font(R.font.atkinson_bold, FontWeight.Bold),
    // Atkinson ships no mid Medium — map SemiBold/Medium to Bold so declared weights render.
    Font(R.font.atkinson_bold, FontWeight.SemiBold),
    Font(R.font.atkinson_bold, FontWeight.Medium),
)
/**
 * HoneTypography uses no slot with this family, so text must set it directly to get monospace.
 */
val HoneMono = FontFamily(
    Font(R.font.jetbrains_mono, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.jetbrains_mono, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Some slots are exact copies: headlineLarge and headlineMedium are both 30/34 ExtraBold, and
 * headlineSmall and titleLarge are both 22/28 Bold. Body styles and labelSmall set no weight, so
 * they take the Normal regular file. Line heights run from about 1.1 to 1.5 times the size, for
 * example bodyLarge at 16sp with 24sp, and displayLarge at 44sp with 48sp.
 */
val HoneTypography = Typography(
    // Largest display text.
    displayLarge = TextStyle(fontFamily = OrnDisplay, fontWeight = FontWeight.ExtraBold, fontSize = 44.sp, lineHeight = 48.sp),
    // Screen titles — display face.
    headlineLarge = TextStyle(fontFamily = OrnDisplay, fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, lineHeight = 34.sp),
    headlineMedium = TextStyle(fontFamily = OrnDisplay, fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, lineHeight = 34.sp),
    headlineSmall = TextStyle(fontFamily = OrnDisplay, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = OrnDisplay, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 28.sp),
    // Card titles · row headings — UI face.
    titleMedium = TextStyle(fontFamily = OrnUi, fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = OrnUi, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 20.sp),
    // Prose · reading.
    bodyLarge = TextStyle(fontFamily = OrnUi, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = OrnUi, fontSize = 15.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontFamily = OrnUi, fontSize = 13.sp, lineHeight = 18.sp),
    // Buttons · labels.
    labelLarge = TextStyle(fontFamily = OrnUi, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontFamily = OrnUi, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 18.sp),
    labelSmall = TextStyle(fontFamily = OrnUi, fontSize = 13.sp, lineHeight = 17.sp),
)
