package com.galriren.momoassistant.runtime.v2

import android.util.Log
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Aiguille les messages texte du WebSocket runtime (`{type, …}`). "JOB_ASSIGNED" déclenche
 * [onJobAssigned] ; les autres types sont journalisés et ignorés. Chaque message est tracé.
 */
class WebSocketEventDispatcher(
    private val scope: CoroutineScope,
    private val traceStore: DiagnosticTraceStore,
) {
    var onJobAssigned: (() -> Unit)? = null

    /** Point d'entrée appelé par [RuntimeWebSocketClient] pour chaque message texte ; traité hors du thread OkHttp. */
    fun dispatch(text: String) {
        scope.launch { handle(text) }
    }

    private fun handle(text: String) {
        val type = try {
            JSONObject(text).optString("type")
        } catch (e: JSONException) {
            Log.w(TAG, "Message WebSocket illisible : ${e.message}")
            traceStore.record("WS_EVENT", DiagnosticSource.JOB_ASSIGNED, "FAILED", extra = mapOf("error" to e.message))
            return
        }
        traceStore.record("WS_EVENT", DiagnosticSource.JOB_ASSIGNED, "OK", extra = mapOf("type" to type))
        when (type) {
            TYPE_JOB_ASSIGNED -> onJobAssigned?.invoke()
            else -> Log.i(TAG, "Message WebSocket ignoré : type=$type")
        }
    }

    private companion object {
        const val TAG = "WebSocketEventDispatcher"
        const val TYPE_JOB_ASSIGNED = "JOB_ASSIGNED"
    }
}
