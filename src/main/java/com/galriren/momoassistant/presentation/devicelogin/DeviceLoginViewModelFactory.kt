/*
 * Builds DeviceLoginViewModel instances for the Android ViewModel framework. The framework calls
 * create with the requested class and the creation extras. The factory passes on the collaborators
 * it was given at construction and adds a SavedStateHandle built from those extras. Only
 * DeviceLoginViewModel or one of its supertypes can be served; any other class makes create throw.
 */
package com.galriren.momoassistant.presentation.devicelogin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.usecase.AssignDeviceOwnerUseCase
import com.galriren.momoassistant.domain.usecase.CompleteOnboardingUseCase
import com.galriren.momoassistant.domain.usecase.CreateUserUseCase
import com.galriren.momoassistant.domain.usecase.security.ConfigureAgentAccessPinUseCase
import com.galriren.momoassistant.domain.usecase.security.VerifyAgentAccessPinUseCase

/**
 * Every view model this factory creates gets the same repository, use case and provider
 * references, so instances created from one factory share those objects.
 */
class DeviceLoginViewModelFactory(
    private val forceShow: Boolean,
    private val organizationRepository: OrganizationRepository,
    private val userRepository: UserRepository,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val assignDeviceOwnerUseCase: AssignDeviceOwnerUseCase,
    private val createUserUseCase: CreateUserUseCase,
    private val completeOnboardingUseCase: CompleteOnboardingUseCase,
    private val agentAccessPinRepository: AgentAccessPinRepository,
    private val configureAgentAccessPinUseCase: ConfigureAgentAccessPinUseCase,
    private val verifyAgentAccessPinUseCase: VerifyAgentAccessPinUseCase,
    private val biometricSessionRepository: BiometricSessionRepository,
    private val onboardingPrefs: OnboardingStepPersister,
    private val stationRepository: StationRepository,
    private val simInfoProvider: SimInfoProvider,
) : ViewModelProvider.Factory {
    /**
     * The cast of the new DeviceLoginViewModel to T is unchecked; it is sound only because the
     * check below admits just DeviceLoginViewModel or a class it can be assigned to.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        if (modelClass.isAssignableFrom(DeviceLoginViewModel::class.java)) {
            // The Lifecycle library builds this handle from the saved-state registry owner and
            // view model store owner carried in the extras, and it throws if either is absent, so
            // callers must use the extras supplied by the framework.
            val savedStateHandle = extras.createSavedStateHandle()
            // Arguments are passed by position, so their order here must match the view model's
            // constructor parameters exactly.
            return DeviceLoginViewModel(
                forceShow,
                organizationRepository,
                userRepository,
                deviceOwnerRepository,
                assignDeviceOwnerUseCase,
                createUserUseCase,
                completeOnboardingUseCase,
                agentAccessPinRepository,
                configureAgentAccessPinUseCase,
                verifyAgentAccessPinUseCase,
                biometricSessionRepository,
                onboardingPrefs,
                stationRepository,
                simInfoProvider,
                savedStateHandle,
            ) as T
        }
        // Reached when the requested class cannot hold a DeviceLoginViewModel, for example any
        // other view model type asked of this factory.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
