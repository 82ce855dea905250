package com.galriren.momoassistant.runtime.v2

import android.content.Context

/** Cache SharedPreferences de la dernière configuration runtime reçue (JSON brut et date). */
class RuntimeConfigPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("runtime_config_prefs", Context.MODE_PRIVATE)

    fun getConfigJson(): String? = prefs.getString(KEY_CONFIG, null)

    fun getFetchedAt(): Long = prefs.getLong(KEY_FETCHED_AT, 0L)

    fun save(configJson: String, fetchedAt: Long) {
        prefs.edit().putString(KEY_CONFIG, configJson).putLong(KEY_FETCHED_AT, fetchedAt).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_CONFIG = "runtime_config_json"
        const val KEY_FETCHED_AT = "runtime_config_fetched_at"
    }
}
