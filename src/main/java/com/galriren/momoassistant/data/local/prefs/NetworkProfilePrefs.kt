package com.galriren.momoassistant.data.local.prefs

import android.content.Context

/**
 * Profil de la dernière transaction terminée, proposé par défaut au formulaire suivant.
 */
class NetworkProfilePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("network_profile_prefs", Context.MODE_PRIVATE)

    var lastUsedProfileId: Long?
        get() = if (prefs.contains(KEY_LAST_USED)) prefs.getLong(KEY_LAST_USED, 0L) else null
        set(value) {
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_LAST_USED) else editor.putLong(KEY_LAST_USED, value)
            editor.apply()
        }

    private companion object {
        const val KEY_LAST_USED = "last_used_profile_id"
    }
}
