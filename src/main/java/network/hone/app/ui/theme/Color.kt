/*
 * Defines two fixed palettes, plus theme-following colours whose getters pick between them on
 * every read according to ThemeMode.light. The capitalised, lower-case and orn-prefixed properties
 * all end in pick, so their value is chosen each time they are read rather than fixed once at
 * load.
 */
package network.hone.app.ui.theme

import androidx.compose.ui.graphics.Color

// ─── fixed palettes · Theme.kt builds its colour schemes from these ───
// OrniGo (dark): night background, canopy/bough surfaces, ink text.
val OrnNight = Color(0xFF0F1A15)
val OrnCanopy = Color(0xFF17261E)
val OrnBough = Color(0xFF223429)
val OrnTwig = Color(0xFF3A4E42)
val OrnInk = Color(0xFFEEF3EC)
val OrnInkDim = Color(0xFFB8C4BB)
val OrnInkFaint = Color(0xFF8C9B91)
val OrnChorus = Color(0xFF7FD69B)
val OrnGold = Color(0xFFF2C14E)
val OrnSky = Color(0xFF7CC4F0)
val OrnAlarm = Color(0xFFFF7A6B)
val OrnDawn = Color(0xFFFFB37A)

// Hone light: paper background, card surfaces, ink text.
val HonePaper = Color(0xFFF7F6F1)
val HoneCard = Color(0xFFFFFFFF)
val HoneCardHi = Color(0xFFEEEDE6)
val HoneInk = Color(0xFF15191A)
val HoneDim = Color(0xFF565F5B)
val HoneLine = Color(0xFFD2D0C6)
val HoneBrand = Color(0xFF1F7A4D)
val HoneProven = Color(0xFF2E7D32)
val HoneSkyLight = Color(0xFF1E6FB0)
val HoneErr = Color(0xFFC62828)

// ─── colours that follow ThemeMode: the light value in light mode, the OrniGo one in dark ───
// (the lower-case getters take another JVM name, as getHoneText etc. belong to the capitalised ones)
private fun pick(light: Color, dark: Color) = if (ThemeMode.light) light else dark

/**
 * These are custom getters, not stored values, so each read checks ThemeMode.light again; in light
 * mode HoneText is HoneInk, otherwise OrnInk.
 */
val HoneText: Color get() = pick(HoneInk, OrnInk)
/**
 * The light value is an inline literal rather than a palette constant, as are the light amber and
 * orange, so editing the light palette leaves these unchanged.
 */
val HoneTextDim: Color get() = pick(Color(0xFF3C4542), OrnInkDim)
val HoneTextFaint: Color get() = pick(HoneDim, OrnInkFaint)
/**
 * An alias that forwards to HoneTextDim, so the two always give the same colour.
 */
val HoneInkDim: Color get() = HoneTextDim
val HoneGreen: Color get() = pick(HoneProven, OrnChorus)
val HoneAmber: Color get() = pick(Color(0xFF8A5A00), OrnGold)
val HoneBlue: Color get() = pick(HoneSkyLight, OrnSky)
val HoneOutline: Color get() = pick(HoneLine, OrnTwig)
val HoneSurface: Color get() = pick(HoneCard, OrnCanopy)

@get:JvmName("honeBgNow") val honeBg: Color get() = pick(HonePaper, OrnNight)
/**
 * Several lower-case properties only forward to a capitalised one, so changing the capitalised
 * getter changes both.
 */
@get:JvmName("honeSurfaceNow") val honeSurface: Color get() = HoneSurface
@get:JvmName("honeSurfaceHiNow") val honeSurfaceHi: Color get() = pick(HoneCardHi, OrnBough)
@get:JvmName("honeTextNow") val honeText: Color get() = HoneText
@get:JvmName("honeTextDimNow") val honeTextDim: Color get() = HoneTextDim
@get:JvmName("honeTextFaintNow") val honeTextFaint: Color get() = HoneTextFaint
@get:JvmName("honeGreenNow") val honeGreen: Color get() = HoneGreen
@get:JvmName("honeAmberNow") val honeAmber: Color get() = HoneAmber
@get:JvmName("honeBlueNow") val honeBlue: Color get() = HoneBlue
@get:JvmName("honeOrangeNow") val honeOrange: Color get() = pick(Color(0xFFB4510F), OrnDawn)
@get:JvmName("honeRedNow") val honeRed: Color get() = pick(HoneErr, OrnAlarm)
@get:JvmName("honeOutlineNow") val honeOutline: Color get() = HoneOutline

/**
 * The lower-case orn names do not return the fixed Orn palette: each forwards to its hone
 * counterpart, so in light mode ornNight gives HonePaper rather than OrnNight.
 */
@get:JvmName("ornNightNow") val ornNight: Color get() = honeBg
@get:JvmName("ornCanopyNow") val ornCanopy: Color get() = honeSurface
@get:JvmName("ornBoughNow") val ornBough: Color get() = honeSurfaceHi
@get:JvmName("ornTwigNow") val ornTwig: Color get() = honeOutline
@get:JvmName("ornInkNow") val ornInk: Color get() = honeText
@get:JvmName("ornInkDimNow") val ornInkDim: Color get() = honeTextDim
@get:JvmName("ornInkFaintNow") val ornInkFaint: Color get() = honeTextFaint
@get:JvmName("ornChorusNow") val ornChorus: Color get() = honeGreen
@get:JvmName("ornGoldNow") val ornGold: Color get() = honeAmber
@get:JvmName("ornSkyNow") val ornSky: Color get() = honeBlue
