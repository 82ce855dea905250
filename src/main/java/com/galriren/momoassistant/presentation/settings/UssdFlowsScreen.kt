/*
 * Lists each network profile as a section header followed by one row per type in USSD_FLOW_TYPES.
 * A row is marked "Personnalisé" when its (profile id, type) pair is in the customized set.
 * Tapping a row passes the profile and type to onFlowSelected; the screen itself keeps no state.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.presentation.components.SectionLabel
import com.galriren.momoassistant.presentation.i18n.localizedLabel

/** Liste des flux USSD par profil réseau ; un appui ouvre l'éditeur du couple (profil, type). */
@Composable
fun UssdFlowsScreen(
    viewModel: UssdFlowsViewModel,
    onFlowSelected: (NetworkProfile, TransactionType) -> Unit,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    AdminScaffold(title = "Flux USSD", onBack = onBack) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            if (uiState.profiles.isEmpty()) item { Text("Aucun profil réseau", color = tgaGray) }
            // forEach runs inside the LazyColumn builder, adding a header item and a block of rows
            // for each profile.
            uiState.profiles.forEach { profile ->
                item(key = "p${profile.id}") {
                    Spacer(Modifier.height(12.dp))
                    SectionLabel("${profile.name} · ${profile.operatorLabel}")
                }
                items(USSD_FLOW_TYPES, key = { "${profile.id}-${it.name}" }) { type ->
                    val customized = (profile.id to type) in uiState.customized
                    Row(
                        Modifier.fillMaxWidth().clickable { onFlowSelected(profile, type) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(type.localizedLabel(), modifier = Modifier.weight(1f), color = tgaWhite)
                        if (customized) Text("Personnalisé", color = tgaLime)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = tgaGray)
                    }
                }
            }
        }
    }
}
