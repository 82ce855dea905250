/*
 * Holds the app's fixed palette as top-level Compose colors. Theme.kt maps most of them onto
 * Material color roles.
 */
package com.galriren.momoassistant.core.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB hex; the leading FF makes each one fully opaque.
 */
val tgaRed = Color(0xFFE30613)

val tgaGreen = Color(0xFF005B4F)

val tgaYellow = Color(0xFFF7C600)

val tgaDark = Color(0xFF111827)

val tgaGreenLight = Color(0xFF00796B)

val tgaGreenDark = Color(0xFF003D35)

val tgaBackground = Color(0xFF0B0F0B)

val tgaSurface = Color(0xFF161B16)

val tgaWhite = Color(0xFFFFFFFF)

val tgaGray = Color(0xFF8A9388)

val tgaLightGray = Color(0xFFE5E7EB)

val tgaRedLight = Color(0xFFE2685C)

/**
 * tgaLime is the primary color of the dark scheme, with tgaBackground used for content drawn on
 * it.
 */
val tgaLime = Color(0xFFD6FF5C)

val tgaSurfaceElevated = Color(0xFF1C2219)

val tgaBorder = Color(0xFF262B23)
