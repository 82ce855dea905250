/*
 * Hosts the agent tools screen as a navigation destination. It passes the tool history repository
 * through unchanged and turns the screen's callbacks into navigation calls on the held controller.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galriren.momoassistant.domain.repository.ToolHistoryRepository
import com.galriren.momoassistant.tools.navigation.AgentToolsScreen

/**
 * Composable that wraps the Agent Tools screen.
 */
class AgentToolsComposable(
    private val toolHistoryRepository: ToolHistoryRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The pre-fill callback carries only the transaction type and the tool output's amount
        // into the transaction form route; other fields of the output are dropped. Going up pops
        // the back stack.
        AgentToolsScreen(
            toolHistoryRepository = toolHistoryRepository,
            onPreFillTransaction = { type, toolOutput ->
                navController.navigate(
                    Screen.TransactionForm.createRoute(type, amount = toolOutput.amount)
                )
            },
            onNavigateUp = { navController.popBackStack() }
        )
    }
}
