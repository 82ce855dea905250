package com.galriren.momoassistant.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Noms en minuscules utilisés par les écrans : mêmes valeurs que la palette de ColorKt.kt.
val tgaDark = TgaDark
val tgaGray = TgaGray
val tgaLightGray = TgaLightGray
val tgaLime = TgaLime
val tgaRed = TgaRed
val tgaRedLight = TgaRedLight
val tgaSurface = TgaSurface
val tgaSurfaceElevated = TgaSurfaceElevated
val tgaWhite = TgaWhite
val tgaYellow = TgaYellow

private val TgaDarkColorScheme = darkColorScheme(
    primary = TgaLime,
    onPrimary = TgaBackground,
    secondary = TgaGreenLight,
    onSecondary = TgaWhite,
    tertiary = TgaYellow,
    background = TgaBackground,
    onBackground = TgaWhite,
    surface = TgaSurface,
    onSurface = TgaWhite,
    surfaceVariant = TgaSurfaceElevated,
    onSurfaceVariant = TgaGray,
    outline = TgaBorder,
    error = TgaRed,
    onError = TgaWhite,
    errorContainer = TgaRedLight,
)

/** Thème sombre de l'application, accent citron vert. */
@Composable
fun TgaMomoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TgaDarkColorScheme, content = content)
}
