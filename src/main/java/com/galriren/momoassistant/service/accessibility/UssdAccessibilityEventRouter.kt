package com.galriren.momoassistant.service.accessibility

import android.view.accessibility.AccessibilityEvent

/** Événement USSD tiré d'un événement Accessibility. */
sealed class UssdAccessibilityEvent {
    /** Dialog affiché : son texte et la présence d'un champ de saisie. */
    data class DialogShown(val text: String?, val hasInput: Boolean) : UssdAccessibilityEvent()

    data class SimPickerShown(val text: String?) : UssdAccessibilityEvent()

    /** Une fenêtre autre qu'un dialog est passée au premier plan. */
    object DialogClosed : UssdAccessibilityEvent() {
        override fun toString() = "DialogClosed"
    }

    object Ignored : UssdAccessibilityEvent() {
        override fun toString() = "Ignored"
    }
}

/**
 * Traduit les événements de fenêtre et de contenu en événements USSD : dialog affiché,
 * sélecteur de SIM, dialog fermé, ou ignoré. Les dialogs de progression
 * ("USSD code running…") sont ignorés.
 */
class UssdAccessibilityEventRouter(private val nodeScanner: UssdNodeScanner) {

    fun route(event: AccessibilityEvent): UssdAccessibilityEvent {
        val isDialog = event.className?.toString()?.contains("Dialog", ignoreCase = true) == true
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ->
                if (!isDialog) return UssdAccessibilityEvent.DialogClosed
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ->
                // Les dialogs USSD viennent du processus téléphonie ; le reste est du bruit (saisie au composeur…).
                if (!isDialog && event.packageName?.toString()?.contains("phone") != true) {
                    return UssdAccessibilityEvent.Ignored
                }
            else -> return UssdAccessibilityEvent.Ignored
        }
        val source = event.source
        val text = source?.let { collectScreenText(it) }
            ?: event.text.joinToString("\n").trim().ifEmpty { null }
        val hasInput = source?.let { nodeScanner.findInputField(it) } != null
        val lower = text?.lowercase()
        return when {
            lower == null -> UssdAccessibilityEvent.Ignored
            PROGRESS_PHRASES.any { it in lower } -> UssdAccessibilityEvent.Ignored
            !hasInput && SIM_PICKER_PHRASES.any { it in lower } -> UssdAccessibilityEvent.SimPickerShown(text)
            else -> UssdAccessibilityEvent.DialogShown(text, hasInput)
        }
    }

    private companion object {
        val PROGRESS_PHRASES = listOf("ussd code running", "code ussd en cours", "exécution du code", "running ussd")
        val SIM_PICKER_PHRASES = listOf("choose sim", "select sim", "call with", "choisir la sim", "choisir une sim", "appeler avec", "sélectionner la sim")
    }
}
