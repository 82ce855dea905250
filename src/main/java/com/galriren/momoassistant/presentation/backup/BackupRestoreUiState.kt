package com.galriren.momoassistant.presentation.backup

import com.galriren.momoassistant.core.backup.model.BackupManifest
import com.galriren.momoassistant.core.backup.model.BackupMetadata
import java.io.File

/**
 * Data class représentant l'état de l'interface utilisateur du module de sauvegarde et restauration.
 */
data class BackupRestoreUiState(
    val isLoading: Boolean = false,                  // État de chargement lors d'une opération asynchrone
    val statusMessage: String? = null,               // Message informatif
    val errorMessage: String? = null,                // Message d'erreur
    
    // Stocke la sauvegarde générée (en cas de création de backup)
    val lastCreatedBackupFile: File? = null,
    
    // Stocke la validation réussie d'une sauvegarde externe en attente de confirmation de restauration
    val validatedManifest: BackupManifest? = null,
    val validatedMetadata: BackupMetadata? = null,
    val validatedDatabaseBytes: ByteArray? = null,
    val validatedBackupFile: File? = null,
    
    // Indique si la restauration est confirmée
    val isRestoreConfirmed: Boolean = false,
    val isRestoreSuccess: Boolean = false
)
