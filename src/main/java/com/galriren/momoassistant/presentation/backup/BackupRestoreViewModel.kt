/*
 * Keeps the backup and restore screen state in one StateFlow and changes it as the three use cases
 * answer. Restore takes two steps: validateBackupFile stores the manifest, metadata, database
 * bytes and file of a valid backup, then confirmAndRestore passes those bytes to the restore use
 * case, or cancelRestore drops them. createBackup, validateBackupFile and confirmAndRestore each
 * set isLoading and a progress message before calling their use case, then replace them with the
 * outcome. Every update copies the current state, so fields a step does not name keep their
 * earlier values.
 */
package com.galriren.momoassistant.presentation.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.usecase.backup.BackupValidationUseCase
import com.galriren.momoassistant.domain.usecase.backup.DatabaseBackupUseCase
import com.galriren.momoassistant.domain.usecase.backup.RestoreDatabaseUseCase
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel des écrans de sauvegarde et restauration locale.
 */
class BackupRestoreViewModel(
    private val databaseBackupUseCase: DatabaseBackupUseCase,
    private val backupValidationUseCase: BackupValidationUseCase,
    private val restoreDatabaseUseCase: RestoreDatabaseUseCase
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; the UI observes the read-only uiState view below.
     */
    private val _uiState = MutableStateFlow(BackupRestoreUiState())
    val uiState: StateFlow<BackupRestoreUiState> = _uiState.asStateFlow()

    /**
     * Déclenche une sauvegarde de la base de données.
     */
    fun createBackup(adminPassword: String) {
        // The work runs in viewModelScope, so createBackup returns before the result arrives and
        // the coroutine ends when the ViewModel is cleared.
        viewModelScope.launch {
            // Starting a new operation erases any earlier error, while a pending validated backup
            // is kept.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                statusMessage = "Création de la sauvegarde en cours...",
                errorMessage = null
            )

            // Each handled result sets isLoading back to false.
            when (val result = databaseBackupUseCase(adminPassword)) {
                is DatabaseBackupUseCase.BackupResult.Success -> {
                    // errorMessage needs no reset here because it was set to null when the call
                    // began.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessage = "Sauvegarde réussie : ${result.backupFile.name}",
                        lastCreatedBackupFile = result.backupFile
                    )
                }
                is DatabaseBackupUseCase.BackupResult.Error -> {
                    // statusMessage is nulled so the progress text does not stay shown next to the
                    // error.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = result.message
                    )
                }
            }
        }
    }

    /**
     * Valide un fichier de sauvegarde et le garde en attente de confirmation de restauration.
     */
    fun validateBackupFile(file: File, adminPassword: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                statusMessage = "Validation du fichier de sauvegarde...",
                errorMessage = null
            )

            // The file is passed with the admin password, the same parameter that createBackup
            // takes.
            when (val result = backupValidationUseCase(file, adminPassword)) {
                is BackupValidationUseCase.ValidationResult.Valid -> {
                    // A new valid file overwrites all four validated fields and sets
                    // isRestoreConfirmed back to false.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessage = "Sauvegarde valide. En attente de confirmation.",
                        validatedManifest = result.manifest,
                        validatedMetadata = result.metadata,
                        validatedDatabaseBytes = result.databaseBytes,
                        validatedBackupFile = result.backupFile,
                        isRestoreConfirmed = false
                    )
                }
                is BackupValidationUseCase.ValidationResult.Invalid -> {
                    // The validated fields are not touched, so a backup validated earlier stays
                    // pending.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = result.reason
                    )
                }
            }
        }
    }

    /**
     * Restaure la base de données à partir de la sauvegarde validée.
     */
    fun confirmAndRestore() {
        // Without validated bytes the call returns at once and shows no message. The bytes are
        // read before launch, so a cancelRestore during the restore does not change what is
        // restored.
        val bytes = _uiState.value.validatedDatabaseBytes ?: return

        viewModelScope.launch {
            // errorMessage is cleared at this step, as when a backup is created or validated.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                statusMessage = "Restauration de la base de données en cours...",
                errorMessage = null
            )

            // The restore use case receives only the bytes; the manifest and metadata are not
            // passed to it.
            when (val result = restoreDatabaseUseCase(bytes)) {
                is RestoreDatabaseUseCase.RestoreResult.Success -> {
                    // Clearing the bytes makes a second confirmAndRestore call return early at the
                    // null check.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessage = "Restauration réussie avec succès !",
                        validatedManifest = null,
                        validatedMetadata = null,
                        validatedDatabaseBytes = null,
                        isRestoreSuccess = true
                    )
                }
                is RestoreDatabaseUseCase.RestoreResult.Error -> {
                    // The validated data is kept, so confirmAndRestore can be run again with the
                    // same bytes.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = result.message,
                        isRestoreSuccess = false
                    )
                }
            }
        }
    }

    /**
     * Annule la restauration et vide la sauvegarde validée gardée en mémoire.
     */
    fun cancelRestore() {
        // Runs without a coroutine. It clears all four validated fields, after which
        // confirmAndRestore returns early; isLoading is not changed.
        _uiState.value = _uiState.value.copy(
            statusMessage = "Restauration annulée.",
            errorMessage = null,
            validatedManifest = null,
            validatedMetadata = null,
            validatedDatabaseBytes = null,
            validatedBackupFile = null
        )
    }

    /**
     * Efface les messages de statut et d'erreur.
     */
    fun clearMessages() {
        // Every other field, including a pending validated backup, keeps its value.
        _uiState.value = _uiState.value.copy(
            statusMessage = null,
            errorMessage = null
        )
    }
}
