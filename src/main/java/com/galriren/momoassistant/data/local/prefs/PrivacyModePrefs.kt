package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mode confidentialité (montants masqués dans toute l'app), persisté et reflété dans [isEnabled].
 */
class PrivacyModePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("privacy_mode_prefs", Context.MODE_PRIVATE)

    private val _isEnabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        _isEnabled.value = enabled
    }

    fun toggle() = setEnabled(!_isEnabled.value)

    private companion object {
        const val KEY_ENABLED = "privacy_mode_enabled"
    }
}
