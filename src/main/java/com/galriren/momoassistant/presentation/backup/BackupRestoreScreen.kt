/*
 * Renders the backup and restore screen. All of its state comes from BackupRestoreViewModel,
 * except the two passwords and the chosen file, which are kept locally. Creating a backup is
 * handed off to BackupSection. Restoring takes three steps in order. First, the user picks the
 * last created backup and enters a password, and "Valider Manifeste" calls validateBackupFile.
 * Then, once uiState carries a validatedManifest, a dialog lets the user call confirmAndRestore or
 * cancelRestore. Finally, when isRestoreSuccess turns true, a LaunchedEffect calls restartApp.
 */
package com.galriren.momoassistant.presentation.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.TgaShapes
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRed
import com.galriren.momoassistant.core.theme.tgaSurface
import com.galriren.momoassistant.core.theme.tgaSurfaceElevated
import com.galriren.momoassistant.core.theme.tgaWhite
import java.io.File

/**
 * Écran de Sauvegarde et Restauration.
 */
@Composable
fun BackupRestoreScreen(
    viewModel: BackupRestoreViewModel,
    onBack: () -> Unit
) {
    // collectAsState recomposes the screen on every new state, so the messages, the loading row,
    // the button enablement and the dialog all read from the same snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The same context goes to BackupSection for creation and to restartApp after a successful
    // restore.
    val context = LocalContext.current

    // États locaux pour les mots de passe de création et d'import
    var creationPassword by remember { mutableStateOf("") }
    // The import password is kept apart from the creation password, so typing in one card never
    // changes the other. Both use remember rather than rememberSaveable, so they are lost when the
    // activity is recreated.
    var importPassword by remember { mutableStateOf("") }
    // Stays null until the user taps the selection button. While it is null, the validate button
    // falls back to lastCreatedBackupFile.
    var selectedBackupFile by remember { mutableStateOf<File?>(null) }

    // « Consent & Redémarrer » : une fois la base remplacée, l'application est relancée.
    LaunchedEffect(uiState.isRestoreSuccess) {
        // The effect is keyed on isRestoreSuccess, so it restarts only when that value changes.
        // Recomposing with true again does not launch a second restart, and a change back to false
        // does nothing.
        if (uiState.isRestoreSuccess) restartApp(context)
    }

    // Modifier order matters here: the background covers the full screen, and the padding applied
    // after verticalScroll sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // ── En-tête ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigation is left to the caller through onBack; the screen does not cancel any
            // running operation.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = tgaWhite)
            }
            Text(
                text = "Sauvegarde & Restauration",
                style = MaterialTheme.typography.titleLarge,
                color = tgaWhite,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(16.dp))

        // ── Affichage des messages d'état ──────────────────────────────────────
        uiState.statusMessage?.let { msg ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                colors = CardDefaults.cardColors(containerColor = tgaLime.copy(alpha = 0.15f))
            ) {
                // The status card and the error card come from independent nullable fields, so
                // both can show at once if the view model sets both.
                Text(
                    text = msg,
                    modifier = Modifier.padding(12.dp),
                    color = tgaLime,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        uiState.errorMessage?.let { err ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                colors = CardDefaults.cardColors(containerColor = tgaRed.copy(alpha = 0.15f))
            ) {
                Text(
                    text = err,
                    modifier = Modifier.padding(12.dp),
                    color = tgaRed,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // ── Indicateur de chargement ──────────────────────────────────────────
        if (uiState.isLoading) {
            // The loading row is only shown on top of the cards and does not hide them. The
            // validate button checks isLoading itself to disable clicks while work is running.
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(color = tgaLime)
                Spacer(Modifier.width(12.dp))
                Text("Traitement en cours...", color = tgaGray)
            }
        }

        // --- Carte de création de sauvegarde ---
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = TgaShapes.cardMedium,
            colors = CardDefaults.cardColors(containerColor = tgaSurfaceElevated)
        ) {
            // The creation password is hoisted here and passed down with its setter, so it
            // survives BackupSection recomposing.
            BackupSection(
                viewModel = viewModel,
                creationPassword = creationPassword,
                onCreationPasswordChange = { creationPassword = it },
                uiState = uiState,
                context = context
            )
        }

        Spacer(Modifier.height(24.dp))

        // ── Carte d'Import / Restauration ───────────────────────────────────
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = TgaShapes.cardMedium,
            colors = CardDefaults.cardColors(containerColor = tgaSurfaceElevated)
        ) {
            // Restore card: choose a file, enter the decryption password, then ask the view model
            // to validate before any write happens.
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Restore, null, tint = tgaLime)
                    Spacer(Modifier.width(8.dp))
                    Text("Restauration contrôlée", style = MaterialTheme.typography.titleMedium, color = tgaWhite)
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Vérifie l'intégrité, l'organisation et la signature avant toute écriture.",
                    style = MaterialTheme.typography.bodySmall,
                    color = tgaGray
                )
                Spacer(Modifier.height(12.dp))

                // This button only appears after this view model has produced a backup. It is the
                // only file source shown on this screen.
                uiState.lastCreatedBackupFile?.let { lastBackupFile ->
                    // Sélectionne la dernière sauvegarde créée comme fichier à restaurer
                    OutlinedButton(
                        onClick = {
                            selectedBackupFile = lastBackupFile
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label shows selectedBackupFile, not lastBackupFile, so it reads
                        // "Aucune sauvegarde sélectionnée" until the first tap even though a
                        // backup exists.
                        Text(selectedBackupFile?.name ?: "Aucune sauvegarde sélectionnée")
                    }
                    Spacer(Modifier.height(8.dp))
                }

                // PasswordVisualTransformation masks only what is drawn; importPassword itself
                // holds the plain text that is passed to validateBackupFile.
                OutlinedTextField(
                    value = importPassword,
                    onValueChange = { importPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Mot de passe de déchiffrement") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )

                Spacer(Modifier.height(16.dp))

                // Example: with lastCreatedBackupFile set and the password "   ", isNotBlank is
                // false and the button stays disabled. With "abc" and no loading, it is enabled,
                // and target resolves to the selected file or else the last created one.
                Button(
                    onClick = {
                        val target = selectedBackupFile ?: uiState.lastCreatedBackupFile
                        if (target != null) {
                            // The result does not come back from this call; it arrives later
                            // through uiState.validatedManifest or errorMessage.
                            viewModel.validateBackupFile(target, importPassword)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = (selectedBackupFile != null || uiState.lastCreatedBackupFile != null) && importPassword.isNotBlank() && !uiState.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = tgaSurface, contentColor = tgaWhite)
                ) {
                    Text("Valider Manifeste")
                }
            }
        }

        // Boîte de dialogue de confirmation si la validation a réussi
        uiState.validatedManifest?.let { manifest ->
            AlertDialog(
                onDismissRequest = { viewModel.cancelRestore() },
                confirmButton = {
                    Button(
                        onClick = { viewModel.confirmAndRestore() },
                        colors = ButtonDefaults.buttonColors(containerColor = tgaRed, contentColor = tgaWhite)
                    ) {
                        // confirmAndRestore replaces the database. Its success shows up as
                        // isRestoreSuccess, which triggers the LaunchedEffect restart above.
                        Text("Consent & Redémarrer")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.cancelRestore() }) {
                        // Both this button and a tap outside the dialog call cancelRestore. The
                        // dialog closes only once the view model clears validatedManifest.
                        Text("Annuler")
                    }
                },
                title = { Text("Confirmer la restauration") },
                text = {
                    Column {
                        Text("Veuillez vérifier les informations ci-dessous avant d'exécuter la restauration atomique :", color = tgaGray, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(12.dp))
                        // These manifest fields let the user check the organisation and the schema
                        // version before consenting; the screen itself does not compare them to
                        // anything.
                        Text("• Organisation : ${manifest.organizationCode}", color = tgaWhite)
                        Text("• Créée le : ${manifest.createdAt}", color = tgaWhite)
                        Text("• Version schéma Room : ${manifest.roomSchemaVersion}", color = tgaWhite)
                        Text("• Version app : ${manifest.appVersion}", color = tgaWhite)
                        // The counts are optional: if validation produced a manifest but no
                        // metadata, only the manifest lines are shown.
                        uiState.validatedMetadata?.let { meta ->
                            Text("• Contacts : ${meta.contactCount}", color = tgaGray)
                            Text("• Profils réseau : ${meta.networkProfileCount}", color = tgaGray)
                            Text("• Stations : ${meta.stationCount}", color = tgaGray)
                        }
                        Spacer(Modifier.height(12.dp))
                        // The warning repeats that the current database is copied aside before
                        // being overwritten, which is what makes the confirm button destructive.
                        Text("Attention : la base actuelle sera temporairement sauvegardée puis remplacée.", color = tgaRed, style = MaterialTheme.typography.labelSmall)
                    }
                },
                containerColor = tgaSurfaceElevated
            )
        }
    }
}
