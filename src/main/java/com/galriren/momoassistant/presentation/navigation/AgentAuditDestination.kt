package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.presentation.audit.AgentAuditScreen
import com.galriren.momoassistant.presentation.audit.AgentAuditViewModel
import com.galriren.momoassistant.presentation.audit.AgentAuditViewModelFactory

/**
 * Composes the agent audit screen with a view model built from the three repositories and a back
 * callback bound to the NavHostController.
 */
internal class AgentAuditDestination(
    private val transactionRepository: TransactionRepository,
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    scope:
        AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (isTraceInProgress()) {
      traceEventStart(2052719531, changed, -1,
          "com.galriren.momoassistant.presentation.navigation.TgaNavGraph.<anonymous>.<anonymous>.<anonymous> (NavGraph.kt:360)")
    }
    // A new factory is created on every composition. viewModel only uses it when the owner's store
    // has no AgentAuditViewModel yet, so later compositions reuse the existing instance and ignore
    // the new factory's repositories.
    val factory: ViewModelProvider.Factory = AgentAuditViewModelFactory(
          transactionRepository, userRepository, organizationRepository)
    composer.startReplaceableGroup(1729797275)
    sourceInformation(composer, "CC(viewModel)P(3,2,1)*54@2502L7,64@2877L63:ViewModel.kt#3tja67")
    // Composing this destination without a ViewModelStoreOwner in the composition throws instead
    // of creating an unowned view model.
    val owner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Use the owner's default creation extras when it provides them.
    val extras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
      owner.defaultViewModelCreationExtras
    } else {
      CreationExtras.Empty
    }
    // With a null key, the instance is stored under a key derived from the class, so each owner
    // holds at most one AgentAuditViewModel.
    val vm: AgentAuditViewModel = viewModel(AgentAuditViewModel::class, owner, null, factory, extras, composer, 0, 0)
    composer.endReplaceableGroup()
    // As with the view model group above, this group holds only the remembered back callback and
    // is closed before the screen composes.
    composer.startReplaceGroup(-247607953)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // The callback is recreated only when the NavHostController instance changes, so the screen
    // receives a stable lambda across recompositions.
    if (changedInstance || remembered === Composer.Empty) {
      // popBackStack returns false and leaves the stack unchanged when there is nothing to pop,
      // and that result is ignored here.
      val callback: () -> Unit = { navController.popBackStack() }
      remembered = callback
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onNavigateBack = remembered as () -> Unit
    composer.endReplaceGroup()
    AgentAuditScreen(vm, onNavigateBack, composer, AgentAuditViewModel.`$stable`)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
