package com.galriren.momoassistant.core.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB hex; the leading FF makes each one fully opaque.
 */
val TgaRed = Color(0xFFE30613)

val TgaGreen = Color(0xFF005B4F)

val TgaYellow = Color(0xFFF7C600)

val TgaDark = Color(0xFF111827)

val TgaGreenLight = Color(0xFF00796B)

val TgaGreenDark = Color(0xFF003D35)

val TgaBackground = Color(0xFF0B0F0B)

val TgaSurface = Color(0xFF161B16)

val TgaWhite = Color(0xFFFFFFFF)

val TgaGray = Color(0xFF8A9388)

val TgaLightGray = Color(0xFFE5E7EB)

val TgaRedLight = Color(0xFFE2685C)

val TgaLime = Color(0xFFD6FF5C)

val TgaSurfaceElevated = Color(0xFF1C2219)

val TgaBorder = Color(0xFF262B23)
