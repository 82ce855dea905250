/*
 * Holds the composable lambdas the About screen passes as navigation icon and button content. As
 * fields of an object, each lambda is created once, and the same instance is passed on every
 * recomposition.
 */
package com.galriren.momoassistant.presentation.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite

/** Lambdas sans capture : mise en cache dans une classe distincte (détection Compose). */
internal object AboutScreenSlots {
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Retour",
            tint = tgaWhite,
        )
    }
    /**
     * Needs a RowScope receiver, so only usable as Row content. The icon is decorative; the Text
     * beside it labels the row.
     */
    @JvmField
    val deviceHealthButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.HealthAndSafety,
            contentDescription = null,
            tint = tgaLime,
        )
        Spacer(Modifier.size(8.dp))
        Text("Santé du terminal (Device Health)")
    }
    /**
     * Same layout as the device health content: a decorative icon, an 8dp gap, then the label. It
     * also needs a RowScope receiver.
     */
    @JvmField
    val diagnosticReportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.BugReport,
            contentDescription = null,
            tint = tgaLime,
        )
        Spacer(Modifier.size(8.dp))
        Text("Envoyer un rapport de diagnostic (Export ZIP)")
    }
}
