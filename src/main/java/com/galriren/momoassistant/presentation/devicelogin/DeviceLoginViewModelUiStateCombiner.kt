/*
 * Flattens the view model's core login state, access-PIN state and SIM result into the single
 * DeviceLoginUiState that the screen reads.
 */
package com.galriren.momoassistant.presentation.devicelogin

import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModel.AccessPinState
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModel.CoreLoginState

internal class DeviceLoginViewModelUiStateCombiner {
    /**
     * Most fields copy straight across under new names (selectedOrg to selectedOrganization,
     * loading to isLoading); pendingUserName becomes "" when the access state has no user.
     */
    operator fun invoke(
        core: CoreLoginState,
        access: AccessPinState,
        simResult: SimSelectionResult?,
    ): DeviceLoginUiState = DeviceLoginUiState(
        step = core.step,
        organizations = core.organizations,
        selectedOrganization = core.selectedOrg,
        users = core.users,
        isLoading = core.loading,
        pendingUserName = access.user?.displayName ?: "",
        accessPinError = access.error,
        isSubmittingAccessPin = access.submitting,
        simResult = simResult,
    )
}
