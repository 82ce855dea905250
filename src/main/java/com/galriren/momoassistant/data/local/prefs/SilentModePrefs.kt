package com.galriren.momoassistant.data.local.prefs

import android.content.Context

/**
 * Interrupteurs globaux « mode silencieux » et « afficher les détails de débogage ».
 */
class SilentModePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("silent_mode_prefs", Context.MODE_PRIVATE)

    fun isSilentModeEnabled(): Boolean = prefs.getBoolean(KEY_SILENT, false)

    fun setSilentModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SILENT, enabled).apply()
    }

    fun isDebugDetailsEnabled(): Boolean = prefs.getBoolean(KEY_DEBUG_DETAILS, false)

    fun setDebugDetailsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DEBUG_DETAILS, enabled).apply()
    }

    private companion object {
        const val KEY_SILENT = "silent_mode_enabled"
        const val KEY_DEBUG_DETAILS = "debug_details_enabled"
    }
}
