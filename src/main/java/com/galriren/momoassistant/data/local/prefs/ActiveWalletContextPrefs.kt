package com.galriren.momoassistant.data.local.prefs

import android.content.Context

/**
 * Portefeuille (id de profil) au premier plan, restauré au redémarrage.
 */
class ActiveWalletContextPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("active_wallet_context_prefs", Context.MODE_PRIVATE)

    var focusedProfileId: Long?
        get() = if (prefs.contains(KEY_FOCUSED)) prefs.getLong(KEY_FOCUSED, 0L) else null
        set(value) {
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_FOCUSED) else editor.putLong(KEY_FOCUSED, value)
            editor.apply()
        }

    private companion object {
        const val KEY_FOCUSED = "focused_profile_id"
    }
}
