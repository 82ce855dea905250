package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep

/**
 * Étape d'onboarding stockée par nom ; absente ou inconnue → WELCOME.
 */
class OnboardingPrefs(context: Context) : OnboardingStepPersister {

    private val prefs = context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)

    override fun getOnboardingStep(): DeviceLoginStep {
        val name = prefs.getString(KEY_STEP, null)
        return DeviceLoginStep.entries.firstOrNull { it.name == name } ?: DeviceLoginStep.WELCOME
    }

    override fun saveOnboardingStep(step: DeviceLoginStep) {
        prefs.edit().putString(KEY_STEP, step.name).apply()
    }

    private companion object {
        const val KEY_STEP = "onboarding_step"
    }
}
