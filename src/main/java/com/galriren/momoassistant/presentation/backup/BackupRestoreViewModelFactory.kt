/*
 * Builds BackupRestoreViewModel for ViewModelProvider, handing it the backup, validation and
 * restore use cases given to this factory's constructor.
 */
package com.galriren.momoassistant.presentation.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galriren.momoassistant.domain.usecase.backup.BackupValidationUseCase
import com.galriren.momoassistant.domain.usecase.backup.DatabaseBackupUseCase
import com.galriren.momoassistant.domain.usecase.backup.RestoreDatabaseUseCase

/**
 * Factory for creating BackupRestoreViewModel instances
 */
class BackupRestoreViewModelFactory(
    private val databaseBackupUseCase: DatabaseBackupUseCase,
    private val backupValidationUseCase: BackupValidationUseCase,
    private val restoreDatabaseUseCase: RestoreDatabaseUseCase
) : ViewModelProvider.Factory {
    
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when modelClass is BackupRestoreViewModel or one of its supertypes, such as
        // ViewModel, since the created instance can be returned as either.
        if (modelClass.isAssignableFrom(BackupRestoreViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return BackupRestoreViewModel(
                databaseBackupUseCase = databaseBackupUseCase,
                backupValidationUseCase = backupValidationUseCase,
                restoreDatabaseUseCase = restoreDatabaseUseCase
            ) as T
        }
        // Any class the check rejects fails here instead of returning null, and the message names
        // that class.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
