package com.galriren.momoassistant.data.local.prefs

import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep

/**
 * Étape d'onboarding conservée entre deux lancements.
 */
interface OnboardingStepPersister {
    fun getOnboardingStep(): DeviceLoginStep
    fun saveOnboardingStep(step: DeviceLoginStep)
}
