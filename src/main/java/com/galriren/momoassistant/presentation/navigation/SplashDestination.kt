/*
 * Shows the splash screen and gives it a callback that leads to device login. The callback passes
 * false to the route builder and removes splash from the back stack.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galriren.momoassistant.presentation.splash.SplashScreen

internal class SplashDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on navController, so SplashScreen gets the same lambda across recompositions until
        // the controller changes.
        val onNavigateToDeviceLogin = remember(navController) {
            // Go to device login and drop the splash screen from the back stack.
            { navController.navigate(Screen.DeviceLogin.createRoute(false)) { popUpTo(Screen.Splash.route) { inclusive = true } } }
        }
        SplashScreen(onNavigateToDeviceLogin)
    }
}
