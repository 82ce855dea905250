/*
 * Runs the device login and onboarding wizard as a state machine over DeviceLoginStep. Each public
 * handler acts only from its expected step and moves on through transitionToStep or by writing
 * step directly. The init block first picks the starting step from the persisted onboarding step
 * and the active device owner. Private MutableStateFlows hold the step, the selections, the PIN
 * status and the SIM result, and are combined into uiState. Handlers that do repository work share
 * submitMutex and drop a call while another holds it; completeLogin is the common end that assigns
 * the device owner and either asks for an organization code or raises navigateToDashboard.
 */
package com.galriren.momoassistant.presentation.devicelogin

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.data.local.prefs.OnboardingStepPersister
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.DeviceOwner
import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.model.security.AgentAccessPinStatus
import com.galriren.momoassistant.domain.model.security.ConfigureAgentAccessPinResult
import com.galriren.momoassistant.domain.model.security.VerifyAgentAccessPinResult
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.repository.security.AgentAccessPinRepository
import com.galriren.momoassistant.domain.repository.security.BiometricSessionRepository
import com.galriren.momoassistant.domain.usecase.AssignDeviceOwnerUseCase
import com.galriren.momoassistant.domain.usecase.CompleteOnboardingUseCase
import com.galriren.momoassistant.domain.usecase.CreateUserUseCase
import com.galriren.momoassistant.domain.usecase.TransactionValidator
import com.galriren.momoassistant.domain.usecase.security.ConfigureAgentAccessPinUseCase
import com.galriren.momoassistant.domain.usecase.security.VerifyAgentAccessPinUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

/**
 * forceShow only matters when the persisted step is READY: it sends the user to the organization
 * picker instead of the access PIN unlock.
 */
class DeviceLoginViewModel(
    forceShow: Boolean,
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
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Starts at WELCOME, but isLoading stays true until the init coroutine has chosen the real
     * starting step.
     */
    private val step = MutableStateFlow(DeviceLoginStep.WELCOME)
    private val selectedOrganization = MutableStateFlow<Organization?>(null)
    private val isLoading = MutableStateFlow(true)
    /**
     * The user whose access PIN is being set up or checked; completeLogin, onReadyConfirmed and
     * onSaveOrganizationCode all return early while it is null.
     */
    private val pendingUser = MutableStateFlow<User?>(null)
    private val accessPinError = MutableStateFlow<String?>(null)
    private val isSubmittingAccessPin = MutableStateFlow(false)
    /**
     * Stays null until refreshSimDetection has run once; it is not kept in savedStateHandle, so it
     * is detected again after a restart.
     */
    private val simResult = MutableStateFlow<SimSelectionResult?>(null)
    /**
     * Public and mutable; inside this class only completeLogin sets it, and only to true when the
     * organization already has a code.
     */
    val navigateToDashboard = MutableStateFlow(false)

    /**
     * Callers check isLocked and return rather than wait, so a second tap during a running
     * submission is dropped, not queued.
     */
    private val submitMutex = Mutex()

    val currentStep: DeviceLoginStep get() = step.value

    /**
     * flatMapLatest cancels the previous organization's user query when the selection changes;
     * with no selection the list is empty.
     */
    private val usersFlow = selectedOrganization.flatMapLatest { org ->
        if (org == null) {
            flowOf(emptyList())
        } else {
            userRepository.getByOrganization(org.id)
        }
    }

    /**
     * Emits a new CoreLoginState whenever any of the five sources changes, including the
     * organization list from the repository.
     */
    private val coreFlow = combine(
        step,
        organizationRepository.getAll(),
        selectedOrganization,
        usersFlow,
        isLoading,
    ) { s, organizations, selectedOrg, users, loading ->
        CoreLoginState(
            step = s,
            organizations = organizations,
            selectedOrg = selectedOrg,
            users = users,
            loading = loading,
        )
    }

    private val accessPinFlow = combine(
        pendingUser,
        accessPinError,
        isSubmittingAccessPin,
    ) { user, error, submitting ->
        DeviceLoginViewModelAccessPinStateCombiner()(user, error, submitting)
    }

    /**
     * WhileSubscribed(5000) keeps the upstream combine running for five seconds after the last
     * collector leaves, so a brief resubscribe does not restart it; until the first emission,
     * collectors see a default DeviceLoginUiState.
     */
    val uiState: StateFlow<DeviceLoginUiState> = combine(
        coreFlow,
        accessPinFlow,
        simResult,
    ) { core, ap, sim ->
        DeviceLoginViewModelUiStateCombiner()(core, ap, sim)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = DeviceLoginUiState(),
    )

    init {
        viewModelScope.launch {
            // The persisted step is the basis for the starting step; ORGANIZATION, USER and
            // ACCESS_PIN_UNLOCK are never written there by transitionToStep.
            val persistedStep = onboardingPrefs.getOnboardingStep()

            // Use savedStateHandle to restore selections
            val savedPendingUserId = savedStateHandle.get<Long>(KEY_PENDING_USER_ID)
            val savedOrgId = savedStateHandle.get<Long>(KEY_SELECTED_ORG_ID)

            // Restores selections that were in savedStateHandle before the process was recreated.
            if (savedPendingUserId != null) {
                pendingUser.value = userRepository.getById(savedPendingUserId)
            }
            if (savedOrgId != null) {
                selectedOrganization.value = organizationRepository.getById(savedOrgId)
            }

            var finalStep = persistedStep
            // Owner detection runs only while onboarding is not finished; a READY step skips
            // straight to the login branch below.
            if (finalStep != DeviceLoginStep.READY) {
                val ownerRow = deviceOwnerRepository.getActiveOnce()
                // With no active owner row, one is created only when exactly one organization and
                // one user exist and that organization has a station; for example 1 org, 1 user
                // and 2 stations inserts an owner, while 2 orgs or 0 stations give null.
                val effectiveOwner = ownerRow ?: run {
                    val currentOrgs = organizationRepository.getAll().first()
                    val currentUsers = userRepository.getAll().first()
                    if (currentOrgs.size == 1 && currentUsers.size == 1) {
                        val org = currentOrgs.first()
                        val user = currentUsers.first()
                        val stations = stationRepository.getStationsForOrganization(org.id)
                        if (stations.isNotEmpty()) {
                            val generatedOwner = DeviceOwner(
                                organizationId = org.id,
                                userId = user.id,
                                isActive = true
                            )
                            deviceOwnerRepository.insert(generatedOwner)
                            // Reads the row back after the insert so effectiveOwner is the stored
                            // owner.
                            deviceOwnerRepository.getActiveOnce()
                        } else null
                    } else null
                }

                if (effectiveOwner != null) {
                    val user = effectiveOwner.userId?.let { userRepository.getById(it) }
                    val org = user?.let { organizationRepository.getById(it.organizationId) }
                    val stations = user?.let { stationRepository.getStationsForOrganization(it.organizationId) }
                    // The user, their organization and at least one station must all exist before
                    // onboarding is marked READY and persisted.
                    if (user != null && org != null && !stations.isNullOrEmpty()) {
                        onboardingPrefs.saveOnboardingStep(DeviceLoginStep.READY)
                        finalStep = DeviceLoginStep.READY
                        pendingUser.value = user
                        selectedOrganization.value = org
                        savedStateHandle[KEY_PENDING_USER_ID] = user.id
                        savedStateHandle[KEY_SELECTED_ORG_ID] = org.id
                        // Uses the user's own station when set, else the organization's first
                        // station.
                        savedStateHandle[KEY_STATION_ID] = user.stationId ?: stations.first().id
                    }
                }
            }

            // Not READY: show the persisted step; SIM_DETECTION also restarts detection because
            // the SIM result is not kept.
            if (finalStep != DeviceLoginStep.READY) {
                isLoading.value = false
                step.value = finalStep
                if (finalStep == DeviceLoginStep.SIM_DETECTION) {
                    refreshSimDetection()
                }
                return@launch
            }

            // READY but forced: skip the PIN unlock and let the person choose an organization.
            if (forceShow) {
                isLoading.value = false
                step.value = DeviceLoginStep.ORGANIZATION
                return@launch
            }

            // Read again because the owner may have been inserted in the block above.
            val ownerRow = deviceOwnerRepository.getActiveOnce()
            val user = ownerRow?.userId?.let { userRepository.getById(it) }

            // Without an owner user there is no one to unlock, so the flow falls back to the
            // organization picker.
            if (user == null) {
                isLoading.value = false
                step.value = DeviceLoginStep.ORGANIZATION
                return@launch
            }

            selectedOrganization.value = organizationRepository.getById(user.organizationId)
            pendingUser.value = user
            savedStateHandle[KEY_PENDING_USER_ID] = user.id
            savedStateHandle[KEY_SELECTED_ORG_ID] = user.organizationId

            isLoading.value = false
            // A known owner goes straight to the access PIN unlock with their organization and
            // user preselected.
            step.value = DeviceLoginStep.ACCESS_PIN_UNLOCK
        }
    }

    /**
     * Persists every step except the three login picker steps, so a restart resumes onboarding but
     * not a half-done login; code that writes step.value directly also skips persistence.
     */
    private fun transitionToStep(nextStep: DeviceLoginStep) {
        step.value = nextStep
        if (nextStep != DeviceLoginStep.ORGANIZATION && nextStep != DeviceLoginStep.USER && nextStep != DeviceLoginStep.ACCESS_PIN_UNLOCK) {
            onboardingPrefs.saveOnboardingStep(nextStep)
        }
    }

    /**
     * Snapshot of the first five sources; combine takes at most five flows in its typed form,
     * which is why the sources are split across two combines.
     */
    internal data class CoreLoginState(
        val step: DeviceLoginStep,
        val organizations: List<Organization>,
        val selectedOrg: Organization?,
        val users: List<User>,
        val loading: Boolean,
    )

    /**
     * Snapshot of the access PIN inputs, built by the AccessPinState combiner.
     */
    internal data class AccessPinState(
        val user: User?,
        val error: String?,
        val submitting: Boolean,
    )

    /**
     * Like the other step handlers, returns without effect when called from any other step, so a
     * stale or repeated tap changes nothing.
     */
    fun onWelcomeProceed() {
        if (step.value != DeviceLoginStep.WELCOME) return
        transitionToStep(DeviceLoginStep.ORGANIZATION_SETUP)
    }

    fun onOrganizationSetupSubmitted(
        orgName: String,
        orgCode: String,
        stationName: String,
        agentName: String,
        primaryCountry: Country,
        secondaryCountry: Country?,
    ) {
        if (step.value != DeviceLoginStep.ORGANIZATION_SETUP) return

        val name = orgName.trim()
        // Locale.US keeps the upper-casing independent of the device locale before the code is
        // validated.
        val code = orgCode.trim().uppercase(Locale.US)
        val station = stationName.trim()
        val agent = agentName.trim()

        // Invalid input returns silently; nothing is shown and the step does not change.
        if (name.isBlank() || !TransactionValidator.isOrganizationCodeValid(code) ||
            station.isBlank() || agent.isBlank()
        ) {
            return
        }

        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                isLoading.value = true
                try {
                    // Creates the organization, station and agent in one call; its result supplies
                    // the ids kept in savedStateHandle below.
                    val result = completeOnboardingUseCase(
                        orgName = name,
                        orgCode = code,
                        stationName = station,
                        agentName = agent,
                        primaryCountry = primaryCountry,
                        secondaryCountry = secondaryCountry,
                    )
                    selectedOrganization.value = result.organization
                    pendingUser.value = result.user
                    savedStateHandle[KEY_SELECTED_ORG_ID] = result.organization.id
                    savedStateHandle[KEY_STATION_ID] = result.stationId
                    savedStateHandle[KEY_PENDING_USER_ID] = result.user.id

                    // Only reached when the use case returned; on an exception the step stays
                    // ORGANIZATION_SETUP.
                    transitionToStep(DeviceLoginStep.PERMISSIONS_GUIDE)
                } catch (_: Exception) {
                    // Failure is ignored; the setup step stays shown
                } finally {
                    // Runs after success or failure, so the loading flag never stays set.
                    isLoading.value = false
                }
            }
        }
    }

    fun onPermissionsGranted() {
        if (step.value != DeviceLoginStep.PERMISSIONS_GUIDE) return
        transitionToStep(DeviceLoginStep.PHONE_PERMISSION)
    }

    fun onPhonePermissionGranted() {
        if (step.value != DeviceLoginStep.PHONE_PERMISSION) return
        transitionToStep(DeviceLoginStep.SIM_DETECTION)
        // Detection starts after the step change so the SIM screen receives the result.
        refreshSimDetection()
    }

    fun onJoinOrganizationClick() {
        if (step.value != DeviceLoginStep.WELCOME) return
        transitionToStep(DeviceLoginStep.ORGANIZATION)
    }

    fun onBackToWelcomeFromOrg() {
        if (step.value != DeviceLoginStep.ORGANIZATION) return
        transitionToStep(DeviceLoginStep.WELCOME)
    }

    /**
     * Shares submitMutex with the other submissions: if one is running, this refresh is dropped
     * and simResult keeps its previous value.
     */
    fun refreshSimDetection() {
        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                simResult.value = simInfoProvider.getAvailableSims()
            }
        }
    }

    fun onSimDetectionCompleted() {
        if (step.value != DeviceLoginStep.SIM_DETECTION) return
        transitionToStep(DeviceLoginStep.SECURITY_SETUP)
    }

    fun onProductTourCompleted() {
        if (step.value != DeviceLoginStep.PRODUCT_TOUR) return
        transitionToStep(DeviceLoginStep.READY)
    }

    fun onReadyConfirmed() {
        if (step.value != DeviceLoginStep.READY) return
        // Without a pending user there is no one to log in, so the call does nothing.
        val user = pendingUser.value ?: return
        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                completeLogin(user)
            }
        }
    }

    fun onBackToWelcomeStep() {
        if (step.value != DeviceLoginStep.ORGANIZATION_SETUP) return
        transitionToStep(DeviceLoginStep.WELCOME)
    }

    fun onBackToOrganizationSetup() {
        if (step.value != DeviceLoginStep.PERMISSIONS_GUIDE) return
        transitionToStep(DeviceLoginStep.ORGANIZATION_SETUP)
    }

    fun onBackToPhonePermission() {
        if (step.value != DeviceLoginStep.SIM_DETECTION) return
        transitionToStep(DeviceLoginStep.PHONE_PERMISSION)
    }

    fun onBackToPermissionsGuideFromPhone() {
        if (step.value != DeviceLoginStep.PHONE_PERMISSION) return
        transitionToStep(DeviceLoginStep.PERMISSIONS_GUIDE)
    }

    fun onBackToSimDetection() {
        if (step.value != DeviceLoginStep.SECURITY_SETUP) return
        transitionToStep(DeviceLoginStep.SIM_DETECTION)
    }

    fun onBackToSecuritySetup() {
        if (step.value != DeviceLoginStep.PRODUCT_TOUR) return
        transitionToStep(DeviceLoginStep.SECURITY_SETUP)
    }

    fun onBackToProductTour() {
        if (step.value != DeviceLoginStep.READY) return
        transitionToStep(DeviceLoginStep.PRODUCT_TOUR)
    }

    /**
     * Not guarded by the current step, and writes step directly, so the USER step is not
     * persisted.
     */
    fun onOrganizationSelected(organization: Organization) {
        selectedOrganization.value = organization
        savedStateHandle[KEY_SELECTED_ORG_ID] = organization.id
        step.value = DeviceLoginStep.USER
    }

    fun onCreateOrganization(name: String) {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return

        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                // insert returns the new row id, which is used to build the organization held in
                // memory.
                val id = organizationRepository.insert(Organization(name = trimmed))
                val newOrganization = Organization(id = id, name = trimmed)
                selectedOrganization.value = newOrganization
                savedStateHandle[KEY_SELECTED_ORG_ID] = id
                step.value = DeviceLoginStep.USER
            }
        }
    }

    /**
     * The pending user and its saved id are set at once, even if the status lookup below is
     * dropped because the mutex is held.
     */
    fun onUserSelected(user: User) {
        pendingUser.value = user
        savedStateHandle[KEY_PENDING_USER_ID] = user.id
        accessPinError.value = null
        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                // A user with a configured PIN unlocks with it; one without goes to PIN setup.
                step.value = when (agentAccessPinRepository.getStatus(user.id)) {
                    AgentAccessPinStatus.CONFIGURED -> DeviceLoginStep.ACCESS_PIN_UNLOCK
                    AgentAccessPinStatus.NOT_CONFIGURED -> DeviceLoginStep.SECURITY_SETUP
                }
            }
        }
    }

    fun onCreateUser(displayName: String, phoneNumber: String?) {
        // A user can only be created for a selected organization.
        val organization = selectedOrganization.value ?: return
        val name = displayName.trim()
        if (name.isBlank()) return

        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                val userId = createUserUseCase(
                    User(
                        organizationId = organization.id,
                        displayName = name,
                        phoneNumber = phoneNumber?.trim()?.takeIf { it.isNotBlank() },
                    )
                )
                val newUser = User(
                    id = userId,
                    organizationId = organization.id,
                    displayName = name,
                )
                pendingUser.value = newUser
                savedStateHandle[KEY_PENDING_USER_ID] = userId
                accessPinError.value = null
                // A newly created user has no access PIN yet, so PIN setup is the next step.
                step.value = DeviceLoginStep.SECURITY_SETUP
            }
        }
    }

    /**
     * host is passed through unchanged to the configure use case and may be null.
     */
    fun onAccessPinConfigure(host: FragmentActivity?, pin: CharArray) {
        val user = pendingUser.value ?: return

        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                isSubmittingAccessPin.value = true
                accessPinError.value = null
                try {
                    when (val result = configureAgentAccessPinUseCase(host, user.id, pin)) {
                        ConfigureAgentAccessPinResult.Success -> {
                            // When onboarding was already finished, setting the PIN logs in at
                            // once; during onboarding the product tour comes next.
                            if (onboardingPrefs.getOnboardingStep() == DeviceLoginStep.READY) {
                                completeLogin(user)
                            } else {
                                transitionToStep(DeviceLoginStep.PRODUCT_TOUR)
                            }
                        }

                        ConfigureAgentAccessPinResult.CollidesWithTransactionPin -> {
                            // The access PIN must not equal the Mobile Money transaction PIN; the
                            // French message is shown as is.
                            accessPinError.value = "Le code d'accès doit être différent du PIN Mobile Money."
                        }

                        is ConfigureAgentAccessPinResult.Failed -> {
                            // Uses the use case's message when given, else a generic French error.
                            accessPinError.value = result.message ?: "Configuration du PIN d'accès impossible."
                        }
                    }
                } finally {
                    // Clears the submitting flag whatever the result or exception.
                    isSubmittingAccessPin.value = false
                }
            }
        }
    }

    fun onAccessPinUnlock(pin: CharArray) {
        val user = pendingUser.value ?: return

        viewModelScope.launch {
            if (submitMutex.isLocked) return@launch
            submitMutex.withLock {
                isSubmittingAccessPin.value = true
                accessPinError.value = null
                try {
                    when (val result = verifyAgentAccessPinUseCase(user.id, pin)) {
                        VerifyAgentAccessPinResult.Success -> {
                            completeLogin(user)
                        }

                        VerifyAgentAccessPinResult.InvalidPin -> {
                            accessPinError.value = "Code d'accès incorrect."
                        }

                        VerifyAgentAccessPinResult.NotConfigured -> {
                            // No PIN stored for this user, so PIN setup is shown instead of an
                            // error.
                            step.value = DeviceLoginStep.SECURITY_SETUP
                        }
                    }
                } finally {
                    isSubmittingAccessPin.value = false
                }
            }
        }
    }

    /**
     * Called from handlers that already hold submitMutex, except onSaveOrganizationCode; it does
     * nothing when no organization is selected.
     */
    private suspend fun completeLogin(user: User) {
        val organization = selectedOrganization.value ?: return
        // The biometric session is invalidated on every login, before the device owner may change.
        biometricSessionRepository.invalidate()
        // A missing owner row gives null, which differs from the user id, so the user is then
        // assigned as owner.
        val isAlreadyOwner = deviceOwnerRepository.getActiveOnce()?.userId == user.id
        if (!isAlreadyOwner) {
            assignDeviceOwnerUseCase(
                organizationId = organization.id,
                userId = user.id,
            )
        }
        // An organization without a code must have one entered before the dashboard opens.
        if (organization.organizationCode.isBlank()) {
            step.value = DeviceLoginStep.ORGANIZATION_CODE_BACKFILL
        } else {
            navigateToDashboard.value = true
        }
    }

    /**
     * Does not take submitMutex, so it can run alongside another submission.
     */
    fun onSaveOrganizationCode(code: String) {
        val user = pendingUser.value ?: return
        val organization = selectedOrganization.value ?: return
        val formattedCode = code.trim().uppercase(Locale.US)
        if (!TransactionValidator.isOrganizationCodeValid(formattedCode)) return

        viewModelScope.launch {
            isLoading.value = true
            try {
                // copy keeps every other field of the organization and changes only its code.
                val updatedOrg = organization.copy(organizationCode = formattedCode)
                organizationRepository.update(updatedOrg)
                selectedOrganization.value = updatedOrg
                completeLogin(user)
            } catch (_: Exception) {
                // Save errors reuse the access PIN error field, so they appear where PIN errors
                // do.
                accessPinError.value = "Erreur lors de la sauvegarde du code."
            } finally {
                isLoading.value = false
            }
        }
    }

    /**
     * Clears both selections and their saved ids so a restart does not bring them back;
     * KEY_STATION_ID is left as it is.
     */
    fun onBackToOrganizationStep() {
        step.value = DeviceLoginStep.ORGANIZATION
        selectedOrganization.value = null
        pendingUser.value = null
        accessPinError.value = null
        savedStateHandle.remove<Long>(KEY_SELECTED_ORG_ID)
        savedStateHandle.remove<Long>(KEY_PENDING_USER_ID)
    }

    /**
     * Keeps the selected organization and clears only the user choice and any PIN error.
     */
    fun onBackToUserStep() {
        step.value = DeviceLoginStep.USER
        pendingUser.value = null
        accessPinError.value = null
        savedStateHandle.remove<Long>(KEY_PENDING_USER_ID)
    }

    /**
     * Keys under which the selected ids are kept in savedStateHandle so they outlive a recreated
     * process.
     */
    companion object {
        private const val KEY_PENDING_USER_ID = "pending_user_id"
        private const val KEY_SELECTED_ORG_ID = "selected_org_id"
        private const val KEY_STATION_ID = "station_id"
    }
}
