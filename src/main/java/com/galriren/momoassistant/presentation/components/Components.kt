package com.galriren.momoassistant.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galriren.momoassistant.core.security.trust.DeviceTrustReport
import com.galriren.momoassistant.core.security.trust.TrustLevel
import com.galriren.momoassistant.core.theme.TgaShapes
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaSurface
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.core.theme.tgaYellow
import com.galriren.momoassistant.core.utils.toShortDateTime

/** Mode confidentialité : vrai masque les montants et soldes dans toute l'application. */
val LocalPrivacyMode: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Petite légende de section dans les écrans en liste. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = tgaGray,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** Résumé d'un rapport de confiance : score, niveau, menaces actives et heure. */
@Composable
fun DeviceTrustCard(
    report: DeviceTrustReport,
    onRefresh: () -> Unit,
    onOpenDetail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val (levelLabel, levelColor) = when (report.level) {
        TrustLevel.TRUSTED -> "Appareil de confiance" to tgaLime
        TrustLevel.MODERATE -> "Confiance modérée" to tgaYellow
        TrustLevel.LOW -> "Confiance faible" to tgaRedLight
        TrustLevel.UNTRUSTED -> "Appareil non fiable" to tgaRedLight
    }
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onOpenDetail),
        shape = TgaShapes.cardMedium,
        colors = CardDefaults.cardColors(containerColor = tgaSurface),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Sécurité de l'appareil", color = tgaGray, style = MaterialTheme.typography.labelMedium)
                Text("${report.score}/100 · $levelLabel", color = levelColor, fontWeight = FontWeight.Bold)
                Text(
                    "${report.activeThreats.size} menace(s) active(s) · ${report.timestamp.toShortDateTime()}",
                    color = tgaWhite,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = "Réévaluer", tint = tgaWhite)
            }
        }
    }
}
