/*
 * Builds a single dark Material 3 color scheme from the palette and wraps the content in it. There
 * is no light variant.
 */
package com.galriren.momoassistant.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles that are not listed keep their darkColorScheme defaults.
 */
private val TgaDarkColorScheme = darkColorScheme(
    primary = tgaLime,
    onPrimary = tgaBackground,
    secondary = tgaGreenLight,
    onSecondary = tgaWhite,
    tertiary = tgaYellow,
    background = tgaBackground,
    onBackground = tgaWhite,
    surface = tgaSurface,
    onSurface = tgaWhite,
    surfaceVariant = tgaSurfaceElevated,
    onSurfaceVariant = tgaGray,
    outline = tgaBorder,
    error = tgaRed,
    onError = tgaWhite,
    errorContainer = tgaRedLight,
)

/** Thème sombre de l'application, accent citron vert. */
@Composable
fun TgaMomoTheme(content: @Composable () -> Unit) {
    // Every call uses this same scheme, whatever the system dark-mode setting is.
    MaterialTheme(colorScheme = TgaDarkColorScheme, content = content)
}
