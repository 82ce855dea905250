package com.galriren.momoassistant.presentation.users

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.presentation.components.SectionLabel
import com.galriren.momoassistant.presentation.settings.AdminScaffold

/** Utilisateurs groupés par organisation ; un appui ouvre les permissions de l'agent. */
@Composable
fun UsersScreen(
    viewModel: UsersViewModel,
    onBack: () -> Unit,
    onOpenPermissions: (User) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    AdminScaffold(
        title = "Utilisateurs",
        onBack = onBack,
        actions = {
            IconButton(onClick = viewModel::addTestUser, enabled = uiState.organizations.isNotEmpty()) {
                Icon(Icons.Outlined.PersonAdd, "Ajouter un agent de test", tint = tgaLime)
            }
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            if (uiState.users.isEmpty()) item { Text("Aucun utilisateur", color = tgaGray) }
            uiState.organizations.forEach { organization ->
                val members = uiState.users.filter { it.organizationId == organization.id }
                item(key = "o${organization.id}") {
                    Spacer(Modifier.height(12.dp))
                    SectionLabel("${organization.name} (${members.size})")
                }
                items(members, key = { "u${it.id}" }) { user ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenPermissions(user) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(user.displayName, color = tgaWhite)
                            Text(
                                listOfNotNull(user.role.name, user.phoneNumber, user.email).joinToString(" · "),
                                color = tgaGray,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Permissions", tint = tgaGray)
                    }
                }
            }
        }
    }
}
