package com.galriren.momoassistant.presentation.backup

import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaWhite

/**
 * Carte de création d'une sauvegarde chiffrée : mot de passe administrateur (tenu par l'écran),
 * bouton de création, nom du dernier fichier créé.
 */
@Composable
fun BackupSection(
    viewModel: BackupRestoreViewModel,
    creationPassword: String,
    onCreationPasswordChange: (String) -> Unit,
    uiState: BackupRestoreUiState,
    context: Context
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Backup, null, tint = tgaLime)
            Spacer(Modifier.width(8.dp))
            Text("Sauvegarde chiffrée", style = MaterialTheme.typography.titleMedium, color = tgaWhite)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Copie complète de la base locale, chiffrée et signée avec le mot de passe administrateur.",
            style = MaterialTheme.typography.bodySmall,
            color = tgaGray
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = creationPassword,
            onValueChange = onCreationPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mot de passe administrateur") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { viewModel.createBackup(creationPassword) },
            modifier = Modifier.fillMaxWidth(),
            enabled = creationPassword.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = tgaLime, contentColor = MaterialTheme.colorScheme.background)
        ) {
            Text("Créer la sauvegarde")
        }
        uiState.lastCreatedBackupFile?.let { file ->
            Spacer(Modifier.height(8.dp))
            Text("Dernière sauvegarde : ${file.name}", style = MaterialTheme.typography.labelSmall, color = tgaGray)
            Text(file.parentFile?.path ?: context.filesDir.path, style = MaterialTheme.typography.labelSmall, color = tgaGray)
        }
    }
}

/** Relance l'application sur une nouvelle tâche puis termine le processus, pour rouvrir la base restaurée. */
internal fun restartApp(context: Context) {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    context.startActivity(Intent.makeRestartActivityTask(launch.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    Process.killProcess(Process.myPid())
}
