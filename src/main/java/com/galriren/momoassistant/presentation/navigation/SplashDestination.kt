package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galriren.momoassistant.presentation.splash.SplashScreen

/**
 * The only state kept is the NavHostController, and the navigation callback below is built from
 * it.
 */
internal class SplashDestination(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    scope:
        AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    // The trace section brackets the whole body, including SplashScreen, so a system trace shows
    // this destination's composition as one span.
    if (isTraceInProgress()) {
      traceEventStart(-1177279315, changed, -1,
          "com.galriren.momoassistant.presentation.navigation.TgaNavGraph.<anonymous>.<anonymous>.<anonymous> (NavGraph.kt:214)")
    }
    // The remembered callback lives in this group's slot. The group is closed before SplashScreen
    // runs, so the screen's own slots stay outside it.
    composer.startReplaceGroup(-247879678)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // The lambda is rebuilt only when a different NavHostController instance arrives, or on first
    // composition. Otherwise SplashScreen receives the same callback object on every
    // recomposition.
    if (changedInstance || remembered === Composer.Empty) {
      // Go to device login and drop the splash screen from the back stack.
      val callback: () -> Unit = { navController.navigate(Screen.DeviceLogin.createRoute(false)) { popUpTo(Screen.Splash.route) { inclusive = true } } }
      remembered = callback
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onNavigateToDeviceLogin = remembered as () -> Unit
    composer.endReplaceGroup()
    SplashScreen(onNavigateToDeviceLogin, composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
