package com.galriren.momoassistant.runtime.v2

import android.util.Log
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import org.json.JSONObject

/**
 * Publie les événements runtime (ex. "SmsParsed") via l'API v2, pour le runtime courant.
 * Sans JWT ni runtimeId, l'événement est ignoré ; les erreurs sont journalisées et absorbées.
 */
class HustlerPayRuntimeEventPublisher(
    private val apiClient: HustlerPayV2ApiClient,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
) : RuntimeEventPublisher {

    override suspend fun publish(eventType: String, schemaVersion: Int, payload: JSONObject) {
        if (runtimeDevicePrefs.getJwtToken() == null || runtimeDevicePrefs.getRuntimeId() == null) {
            Log.i(TAG, "Événement $eventType ignoré : runtime non initialisé")
            return
        }
        try {
            apiClient.postEvent(eventType, schemaVersion, payload)
        } catch (e: Exception) {
            Log.w(TAG, "Échec de publication de $eventType : ${e.message}")
        }
    }

    private companion object { const val TAG = "RuntimeEventPublisher" }
}
