/*
 * Renders a screen where the agent permissions held in the view model's state can be switched on
 * or off, one card per permission. AgentPermissionsScreen reads uiState, shows a spinner while
 * loading and otherwise lists availablePermissions, marking each as granted when it appears in
 * uiState.permissions. Each switch sends the new value to viewModel.onTogglePermission, and the
 * card changes only when a new uiState arrives. The three private lookup functions at the end turn
 * a permission into the icon, title and description shown on its card.
 */
package com.galriren.momoassistant.presentation.permissions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaSurface
import com.galriren.momoassistant.core.theme.tgaSurfaceElevated
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.domain.model.security.AgentPermission

@Composable
fun AgentPermissionsScreen(
    viewModel: AgentPermissionsViewModel,
    onBack: () -> Unit,
) {
    // collectAsState with no initial value reads a StateFlow, so the screen recomposes on every
    // new state emitted by the view model.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(tgaSurface)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    NavigationIcon()
                }
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        "Permissions de l'Agent",
                        style = MaterialTheme.typography.titleMedium,
                        color = tgaWhite,
                        fontWeight = FontWeight.Bold,
                    )
                    // The subtitle line is omitted entirely when no user is set in the state.
                    uiState.user?.let { user ->
                        Text(
                            user.displayName,
                            style = MaterialTheme.typography.labelSmall,
                            color = tgaGray,
                        )
                    }
                }
            }
        },
    ) { padding ->
        if (uiState.isLoading) {
            // While loading, only the spinner is shown, so the permission list and any error
            // message stay hidden until isLoading turns false.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = tgaLime)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // There is no save action on this screen; each switch change goes straight to
                // onTogglePermission, which is what this hint tells the user.
                item {
                    Text(
                        "Cochez les permissions que vous souhaitez accorder à l'agent. " +
                            "Les changements sont enregistrés automatiquement.",
                        style = MaterialTheme.typography.bodySmall,
                        color = tgaGray,
                    )
                }

                item(content = PermissionsSectionTitle)

                // availablePermissions sets which rows appear and in what order, while
                // uiState.permissions only decides whether each row is on; a granted permission
                // missing from availablePermissions gets no row.
                items(uiState.availablePermissions) { permission ->
                    val isGranted = permission in uiState.permissions
                    // The lambda captures this row's permission, so the view model receives both
                    // the permission and the requested state, for example (CAN_TRANSFER, false)
                    // when a granted transfer switch is turned off.
                    AgentPermissionRow(
                        permission = permission,
                        isGranted = isGranted,
                        onToggle = { granted -> viewModel.onTogglePermission(permission, granted) },
                    )
                }

                // The error item is added after all permission rows, and only when errorMessage is
                // non-null.
                uiState.errorMessage?.let { error ->
                    item {
                        Spacer(Modifier.height(8.dp))
                        Text(error, style = MaterialTheme.typography.labelSmall, color = tgaRedLight)
                    }
                }
            }
        }
    }
}

/**
 * Draws one permission card; it keeps no state of its own and shows exactly what isGranted says.
 */
@Composable
private fun AgentPermissionRow(
    permission: AgentPermission,
    isGranted: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val icon = permissionIcon(permission)
    val label = permissionLabel(permission)
    val description = permissionDescription(permission)

    // A granted permission gets the elevated surface colour, so granted cards stand out from
    // ungranted ones even before the switch is read.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isGranted) tgaSurfaceElevated else tgaSurface,
        ),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (isGranted) tgaLime else tgaGray,
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take all width left over after the icon and switch,
            // which keeps the switch at the right edge however long the description is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tgaWhite,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    description,
                    style = MaterialTheme.typography.labelSmall,
                    color = tgaGray,
                )
            }
            // The switch is controlled: checked comes from isGranted and onToggle only reports the
            // request, so the switch stays where it is until the state passed in changes.
            Switch(
                checked = isGranted,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.Black,
                    checkedTrackColor = tgaLime,
                    uncheckedThumbColor = tgaGray,
                    uncheckedTrackColor = tgaSurfaceElevated,
                ),
            )
        }
    }
}

/**
 * This when has no else branch, so every AgentPermission value needs a case here and in the two
 * functions below, or the code does not compile.
 */
private fun permissionIcon(permission: AgentPermission): ImageVector = when (permission) {
    AgentPermission.CAN_TRANSFER -> Icons.Outlined.AttachMoney
    AgentPermission.CAN_VIEW_BALANCE -> Icons.Outlined.Visibility
    AgentPermission.CAN_BUY_AIRTIME -> Icons.Outlined.PhoneAndroid
    // SIM management uses the same phone icon as airtime purchase, so on these two cards only the
    // label and description tell the permissions apart.
    AgentPermission.CAN_MANAGE_SIMS -> Icons.Outlined.PhoneAndroid
    AgentPermission.CAN_VIEW_REPORTS -> Icons.Outlined.Assessment
    AgentPermission.CAN_MANAGE_AGENTS -> Icons.Outlined.Group
}

/**
 * Titles are fixed French strings written in the code rather than loaded from string resources.
 */
private fun permissionLabel(permission: AgentPermission): String = when (permission) {
    AgentPermission.CAN_TRANSFER -> "Effectuer des transferts"
    AgentPermission.CAN_VIEW_BALANCE -> "Consulter le solde"
    AgentPermission.CAN_BUY_AIRTIME -> "Acheter du crédit"
    AgentPermission.CAN_MANAGE_SIMS -> "Gérer les SIM"
    AgentPermission.CAN_VIEW_REPORTS -> "Voir les rapports"
    AgentPermission.CAN_MANAGE_AGENTS -> "Gérer les agents"
}

/**
 * These descriptions appear in smaller grey text under each title and explain what granting the
 * permission allows the agent to do.
 */
private fun permissionDescription(permission: AgentPermission): String = when (permission) {
    AgentPermission.CAN_TRANSFER -> "Autoriser l'agent à initier des paiements et transferts MoMo"
    AgentPermission.CAN_VIEW_BALANCE -> "Autoriser l'agent à voir le solde du portefeuille"
    AgentPermission.CAN_BUY_AIRTIME -> "Autoriser l'achat de crédit téléphonique"
    AgentPermission.CAN_MANAGE_SIMS -> "Autoriser la gestion des cartes SIM enregistrées"
    AgentPermission.CAN_VIEW_REPORTS -> "Autoriser l'accès à l'historique et aux rapports de transaction"
    AgentPermission.CAN_MANAGE_AGENTS -> "Autoriser la création et modification d'autres agents"
}
