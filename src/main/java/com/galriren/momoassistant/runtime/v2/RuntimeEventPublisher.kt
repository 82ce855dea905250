package com.galriren.momoassistant.runtime.v2

import org.json.JSONObject

/** Publie un événement runtime vers le serveur. Ne lève jamais d'exception vers l'appelant. */
interface RuntimeEventPublisher {
    suspend fun publish(eventType: String, schemaVersion: Int, payload: JSONObject)
}
