package com.galriren.momoassistant.runtime.v2

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Configuration du runtime : récupérée après le bootstrap et à la demande, mise en cache dans
 * [RuntimeConfigPrefs] ; hors ligne, la copie en cache est servie.
 */
class RuntimeConfigService(
    private val apiClient: HustlerPayV2ApiClient,
    private val prefs: RuntimeConfigPrefs,
) {
    private val _config = MutableStateFlow(prefs.getConfigJson()?.let { runCatching { JSONObject(it) }.getOrNull() })
    val config: StateFlow<JSONObject?> = _config.asStateFlow()

    /** Recharge la configuration ; en cas d'échec, renvoie la copie en cache. */
    suspend fun refresh(): JSONObject? {
        return try {
            val fresh = apiClient.fetchConfig()
            prefs.save(fresh.toString(), System.currentTimeMillis())
            _config.value = fresh
            fresh
        } catch (e: Exception) {
            Log.w("RuntimeConfigService", "Configuration runtime indisponible, cache utilisé : ${e.message}")
            _config.value
        }
    }

    fun clear() {
        prefs.clear()
        _config.value = null
    }
}
