package com.galriren.momoassistant.presentation.devicelogin

import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult

/** State representing the provisioning flows hosted by the DeviceLogin shell. */
data class DeviceLoginUiState(
    val step: DeviceLoginStep = DeviceLoginStep.WELCOME,
    val organizations: List<Organization> = emptyList(),
    val selectedOrganization: Organization? = null,
    val users: List<User> = emptyList(),
    val isLoading: Boolean = true,
    val pendingUserName: String = "",
    val accessPinError: String? = null,
    val isSubmittingAccessPin: Boolean = false,
    // Result of SIM detection; null until known.
    val simResult: SimSelectionResult? = null,
)
