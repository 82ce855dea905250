/*
 * Builds the backup and restore destination. The three backup use cases held by the class go into
 * a factory, and the factory yields a BackupRestoreViewModel scoped to the current ViewModel store
 * owner. The screen then receives that model together with a back callback that pops the
 * navigation stack.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.domain.usecase.backup.BackupValidationUseCase
import com.galriren.momoassistant.domain.usecase.backup.DatabaseBackupUseCase
import com.galriren.momoassistant.domain.usecase.backup.RestoreDatabaseUseCase
import com.galriren.momoassistant.presentation.backup.BackupRestoreScreen
import com.galriren.momoassistant.presentation.backup.BackupRestoreViewModel
import com.galriren.momoassistant.presentation.backup.BackupRestoreViewModelFactory

internal class BackupRestoreScreenContent(
    private val databaseBackupUseCase: DatabaseBackupUseCase,
    private val backupValidationUseCase: BackupValidationUseCase,
    private val restoreDatabaseUseCase: RestoreDatabaseUseCase,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // A new factory object is built on every recomposition. viewModel() consults it only when
        // no BackupRestoreViewModel exists yet in the owner's store; later calls return the
        // existing instance, so its state survives recomposition.
        val factory = BackupRestoreViewModelFactory(
            databaseBackupUseCase = databaseBackupUseCase,
            backupValidationUseCase = backupValidationUseCase,
            restoreDatabaseUseCase = restoreDatabaseUseCase
        )
        val viewModel: BackupRestoreViewModel = viewModel(factory = factory)
        // Popping removes the current back stack entry and returns to the destination beneath it.
        // The Boolean result of popBackStack is discarded.
        val onNavigateBack: () -> Unit = {
            navController.popBackStack()
        }
        BackupRestoreScreen(
            viewModel = viewModel,
            onBack = onNavigateBack
        )
    }
}
