package com.galriren.momoassistant.service.accessibility

import android.util.Log
import com.galriren.momoassistant.core.diagnostics.DiagnosticSource
import com.galriren.momoassistant.core.diagnostics.DiagnosticTraceStore

/**
 * Applique à la session les événements routés : ce sont les événements « naturels »
 * attendus par l'exécuteur. N'agit que si une session a été ouverte.
 */
class AccessibilityUssdBridge(
    private val sessionManager: UssdSessionManager,
    private val diagnosticTraceStore: DiagnosticTraceStore,
) {

    fun onEvent(event: UssdAccessibilityEvent) {
        val before = sessionManager.state.value
        if (before.state == UssdSessionState.IDLE) return
        val command = when (event) {
            is UssdAccessibilityEvent.DialogShown -> when {
                event.hasInput -> UssdSessionCommand.DialogObserved(event.text)
                isPhoneError(event.text) -> UssdSessionCommand.ErrorDialogObserved(event.text)
                else -> UssdSessionCommand.FinalDialogObserved(event.text)
            }
            // Le sélecteur est un dialog en attente d'un choix : l'étape SelectSim le traite.
            is UssdAccessibilityEvent.SimPickerShown -> UssdSessionCommand.DialogObserved(event.text)
            // Seul un dialog disparu pendant l'attente du réseau signifie une session perdue.
            UssdAccessibilityEvent.DialogClosed ->
                if (before.state == UssdSessionState.WAITING_FOR_NETWORK) UssdSessionCommand.DialogLost else return
            UssdAccessibilityEvent.Ignored -> return
        }
        sessionManager.apply(command)
        val after = sessionManager.state.value
        if (after.state != before.state && after.state.isTerminal) {
            Log.d(TAG, "session ${after.sessionId} → ${after.state} sur $event")
            diagnosticTraceStore.record(
                checkpoint = "CHK-12",
                source = DiagnosticSource.ACCESSIBILITY,
                outcome = after.state.name,
                sessionId = after.sessionId,
                extra = mapOf("event" to event.toString()),
            )
        }
    }

    private fun isPhoneError(text: String?): Boolean {
        val lower = text?.lowercase() ?: return false
        return PHONE_ERROR_PHRASES.any { it in lower }
    }

    private companion object {
        const val TAG = "TgaUssdBridge"
        val PHONE_ERROR_PHRASES = listOf(
            "connection problem", "invalid mmi", "problème de connexion", "code mmi non valide",
            "mmi non valide", "unknown application",
        )
    }
}
