/*
 * Packs an optional user, an optional error message and a submitting flag into one AccessPinState
 * value, copying each field across unchanged.
 */
package com.galriren.momoassistant.presentation.devicelogin

import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginViewModel.AccessPinState

internal class DeviceLoginViewModelAccessPinStateCombiner {
    operator fun invoke(
        user: User?,
        error: String?,
        submitting: Boolean,
    ): AccessPinState = AccessPinState(
        user = user,
        error = error,
        submitting = submitting,
    )
}
