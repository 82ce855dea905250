package com.galriren.momoassistant.presentation.security.devicetrust

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.presentation.components.SectionLabel

// Lazy list items of the device trust detail screen
internal val headerSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
}

internal val activeThreatsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Menaces actives")
}

internal val activeThreatsSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/**
 * Same 20dp height as headerSpacer; a separate value lets each change on its own.
 */
internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
}

internal val detectorsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Détecteurs")
}

internal val detectorsSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/**
 * Tallest spacer of these items, 24dp.
 */
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

// Top bar icons
internal val backIcon = @Composable {
    // AutoMirrored flips the arrow in right-to-left layouts; "Retour" is the screen-reader
    // description.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = tgaWhite)
}

internal val refreshIcon = @Composable {
    // Lime tint sets refresh apart from the white back arrow; "Rafraîchir" is its spoken
    // description.
    Icon(Icons.Filled.Sync, "Rafraîchir", tint = tgaLime)
}
