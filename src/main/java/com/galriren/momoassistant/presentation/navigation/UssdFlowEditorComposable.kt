/*
 * Builds the content for the USSD flow editor. It reads a network profile id and a transaction
 * type name from the back stack entry's arguments and turns them into typed values. It then
 * creates a UssdFlowEditorViewModel for that pair before showing UssdFlowEditorScreen.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.core.ussd.UssdProviderRegistry
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import com.galriren.momoassistant.presentation.settings.UssdFlowEditorScreen
import com.galriren.momoassistant.presentation.settings.UssdFlowEditorViewModel
import com.galriren.momoassistant.presentation.settings.UssdFlowEditorViewModelFactory

/**
 * The arguments are read on every composition, but the view model keeps the values it was created
 * with, because viewModel() reuses an existing instance for the same store owner. A missing
 * argument bundle gives profile id 0. The type match is exact and case-sensitive: "CASH_IN"
 * resolves to that entry, while a lowercased name matches nothing and so also ends up as CASH_IN.
 */
internal fun UssdFlowEditorComposable(
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    ussdProviderRegistry: UssdProviderRegistry,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { backStackEntry ->
        val profileId = backStackEntry.arguments?.getLong("networkProfileId") ?: 0L
        val typeName = backStackEntry.arguments?.getString("transactionType")
        // Unknown or missing type names fall back to cash-in
        val transactionType =
            TransactionType.entries.firstOrNull { it.name == typeName } ?: TransactionType.CASH_IN
        val viewModel: UssdFlowEditorViewModel =
            viewModel(
                factory =
                    UssdFlowEditorViewModelFactory(
                        networkProfileId = profileId,
                        transactionType = transactionType,
                        networkProfileRepository = networkProfileRepository,
                        ussdFlowConfigRepository = ussdFlowConfigRepository,
                        ussdProviderRegistry = ussdProviderRegistry,
                    ),
            )
        UssdFlowEditorScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
        )
    }
